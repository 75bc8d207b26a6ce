/*
 * Uses the same scroll thresholds as the dock but inverted: content moving up shrinks the glass to
 * mini, while moving down or overscrolling at the top expands it.
 */
package dev.rennelia.zedsecure.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// Автосворачивание mini-шторки тем же сигналом прокрутки.
class GlassScrollConnection(
    private val glassShrink: Boolean,
    private val glassMini: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (glassShrink) {
            // For example, consumed.y -6 sets mini, while 2 with available.y 30 clears it.
            if (consumed.y < -4f) glassMini.value = true
            else if (consumed.y > 4f) glassMini.value = false
            else if (available.y > 24f) glassMini.value = false
        }
        return Offset.Zero
    }
}
