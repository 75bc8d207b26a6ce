/*
 * Folds Compose interaction events into one integer level kept in a shared MutableIntState. Each
 * start event is stored in its list and each end event removes the start it names, so overlapping
 * interactions count until the last one ends.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks press, hover and focus interactions and sets the level:
 * 0 when idle, 1 when hovered or focused, 2 when pressed.
 */
internal class InteractionLevelCollector<T>(
	private val presses: MutableList<PressInteraction.Press>,
	private val hovers: MutableList<HoverInteraction.Enter>,
	private val focuses: MutableList<FocusInteraction.Focus>,
	private val level: MutableIntState
) : FlowCollector<Interaction> {
	override suspend fun emit(interaction: Interaction) {
		if (interaction is PressInteraction.Press) {
			presses.add(interaction)
		} else if (interaction is PressInteraction.Release) {
			// Release and Cancel both drop the original Press; an end whose start is absent leaves
			// the list unchanged.
			presses.remove(interaction.press)
		} else if (interaction is PressInteraction.Cancel) {
			presses.remove(interaction.press)
		} else if (interaction is HoverInteraction.Enter) {
			hovers.add(interaction)
		} else if (interaction is HoverInteraction.Exit) {
			hovers.remove(interaction.enter)
		} else if (interaction is FocusInteraction.Focus) {
			focuses.add(interaction)
		} else if (interaction is FocusInteraction.Unfocus) {
			focuses.remove(interaction.focus)
		}
		// Recomputed after every event, even unrelated ones: one press plus one hover gives 2,
		// then 1 after release.
		level.intValue = if (presses.isNotEmpty()) 2 else if (hovers.isEmpty() && focuses.isEmpty()) 0 else 1
	}
}
