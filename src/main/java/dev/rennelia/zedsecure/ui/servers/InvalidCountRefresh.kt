/*
 * The count is computed on Dispatchers.Default, and the suspend call then resumes in the caller's
 * context. The result is written there, so the state is updated on the caller's dispatcher.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.runtime.MutableState
import dev.rennelia.zedsecure.data.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the invalid-server count on the default dispatcher and stores it
 * for the delete-invalid confirmation.
 */
internal suspend fun refreshInvalidCount(
    repository: ConfigRepository,
    confirmDeleteInvalid: MutableState<Int?>,
) {
    confirmDeleteInvalid.value = withContext(Dispatchers.Default) { repository.invalidCount() }
}
