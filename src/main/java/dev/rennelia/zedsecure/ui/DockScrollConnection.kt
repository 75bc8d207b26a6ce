/*
 * Shows or hides the dock after child scrolling, using a caller-owned flag; it never consumes any
 * scroll.
 */
package dev.rennelia.zedsecure.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// Автоскрытие/автопоказ dock по прокрутке.
class DockScrollConnection(
    private val autoHide: Boolean,
    private val dockShown: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // With autoHide off the flag is never touched; for example, consumed.y -10 hides it, while
        // 3 with available.y 30 shows it.
        if (autoHide) {
            // Порог ~4px отсекает микро-дрожь прикосновения, но ловит лёгкий перелист.
            if (consumed.y < -4f) dockShown.value = false        // контент поехал вверх
            else if (consumed.y > 4f) dockShown.value = true     // контент поехал вниз
            else if (available.y > 24f) dockShown.value = true   // упор в самый верх
        }
        // Returning zero leaves all remaining scroll for the parent connections.
        return Offset.Zero
    }
}
