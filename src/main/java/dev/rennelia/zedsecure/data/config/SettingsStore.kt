/*
 * Keeps the app's settings as settings.json in the data folder (a constructor argument, so tests
 * and tries use their own folder) and hands them out as a StateFlow. update applies a transform to
 * the current value under a lock, publishes the result and writes it through (to a temporary file
 * first, then moved over the old one). An unreadable file starts from the defaults.
 */
package dev.rennelia.zedsecure.data.config

import dev.rennelia.zedsecure.domain.model.AppSettings
import dev.rennelia.zedsecure.platform.AppDirs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** The persisted [AppSettings]. */
class SettingsStore(dir: File = AppDirs.data) {

    private val file = File(dir.apply { mkdirs() }, FILE_NAME)
    private val lock = Any()
    private val _settings = MutableStateFlow(load())

    /** The current settings. */
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    /** Replaces the settings with [transform] of the current ones and saves them. */
    fun update(transform: (AppSettings) -> AppSettings) {
        synchronized(lock) {
            val next = transform(_settings.value)
            if (next == _settings.value) return
            _settings.value = next
            writeAtomically(file, json.encodeToString(AppSettings.serializer(), next))
        }
    }

    private fun load(): AppSettings = runCatching {
        json.decodeFromString(AppSettings.serializer(), file.readText())
    }.getOrDefault(AppSettings())

    private companion object {
        const val FILE_NAME = "settings.json"
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true; prettyPrint = true }
    }
}

/** Writes [text] to a temporary file beside [target], then moves it over [target]. */
internal fun writeAtomically(target: File, text: String) {
    val tmp = File(target.parentFile, target.name + ".tmp")
    tmp.writeText(text)
    java.nio.file.Files.move(
        tmp.toPath(), target.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
    )
}
