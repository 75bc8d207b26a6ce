/*
 * Binds a row index to a callback that runs SwapWithPreviousTransform through mutateSettings,
 * moving that row one place up.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.domain.model.AppSettings

internal class MoveUpAction(
    private val index: Int,
    private val settings: AppSettings,
    private val onUpdate: ((AppSettings) -> AppSettings) -> Unit,
) : () -> Unit {
    override fun invoke() {
        mutateSettings(settings, onUpdate, SwapWithPreviousTransform(index))
    }
}
