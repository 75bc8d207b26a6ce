/*
 * Binds a row index to a callback that runs SwapWithNextTransform through mutateSettings, moving
 * that row one place down.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings

internal class MoveDownAction(
    private val index: Int,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : () -> Unit {
    override fun invoke() {
        mutateSettings(settings, onUpdate, SwapWithNextTransform(index))
    }
}
