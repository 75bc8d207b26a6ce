/*
 * The auto-select session: while one runs, the tunnel's exit may move between servers, and each
 * move raises exitGeneration so screens that show the exit look it up again.
 */
package dev.rennelia.zedsecure.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the running auto-select session, null when none runs. */
object AutoSelect {

    /** One session; [exitGeneration] counts exit changes. */
    data class Session(val exitGeneration: Int = 0)

    private val _session = MutableStateFlow<Session?>(null)

    /** The running session or null. */
    val session: StateFlow<Session?> = _session.asStateFlow()
}
