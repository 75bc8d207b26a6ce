/*
 * Runs the platform's update install for one UpdateInfo and mirrors its progress callbacks into
 * Compose state that the caller owns, so the UI reacts as values change.
 */
package dev.rennelia.zedsecure.ui.update

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.update.UpdateInfo
import dev.rennelia.zedsecure.ui.platform.Platform

/**
 * Runs the platform update install, reporting download progress and flagging failure.
 */
internal class UpdateInstaller(
    private val platform: Platform,
    private val info: UpdateInfo,
    private val progress: MutableState<Float?>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * Suspends until the platform call returns. On success nothing is reset, so the last reported
     * progress value stays in place.
     */
    suspend fun install() {
        platform
            .installUpdate(info) { progress.value = it }
            .onFailure {
                // Clear the progress and mark the install as failed.
                progress.value = null
                failed.value = true
            }
    }
}
