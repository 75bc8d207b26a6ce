/*
 * The Koin module of the app-wide singletons main creates: the settings store and the server
 * repository, so view models resolve the same instances the shell was handed.
 */
package dev.rennelia.zedsecure.ui

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import org.koin.core.module.Module
import org.koin.dsl.module

/** Provides [store] and [repository] to the view models. */
fun appModule(store: SettingsStore, repository: ConfigRepository): Module = module {
    single { store }
    single { repository }
}
