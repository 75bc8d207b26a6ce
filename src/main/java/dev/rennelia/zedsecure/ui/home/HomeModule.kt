/*
 * The Koin module of the home screens: HomeViewModel, made from the one ConfigRepository and
 * SettingsStore the app module registers, so the home screens get it through koinViewModel().
 */
package dev.rennelia.zedsecure.ui.home

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Registers [HomeViewModel]; main starts Koin with it next to the app module (store and repository). */
val homeModule: Module = module {
    viewModel { HomeViewModel(get(), get()) }
}
