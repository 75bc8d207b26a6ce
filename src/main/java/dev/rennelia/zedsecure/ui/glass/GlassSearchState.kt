/*
 * Holds whether the search field is open and its text as Compose state, so readers recompose when
 * either changes.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the search field is open and the text it holds. */
@Stable
class GlassSearchState {
    var active by mutableStateOf(false)
    var query by mutableStateOf("")

    /**
     * Clears the text as well as closing, so reopening starts empty.
     */
    fun close() {
        active = false
        query = ""
    }
}
