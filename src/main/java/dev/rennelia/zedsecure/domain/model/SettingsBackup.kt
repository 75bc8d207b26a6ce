/*
 * Reads the two kinds of settings file the app writes: a settings-only export (the AppSettings
 * JSON itself) and a full backup bundle (AppBackup). readBackup answers only for bundles, read
 * takes either and returns the settings.
 */
package dev.rennelia.zedsecure.domain.model

import dev.rennelia.zedsecure.data.config.AppBackup
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Parsers for exported settings. */
object SettingsBackup {

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }

    /** The settings in [text] (a settings export or a full backup), or null when it holds none. */
    fun read(text: String): AppSettings? {
        AppBackup.read(text)?.let { return it.settings }
        val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // An empty or foreign object would decode to all defaults; require at least one known key.
        val names = AppSettings.serializer().descriptor.let { d -> (0 until d.elementsCount).map { d.getElementName(it) } }
        if (root.keys.none { it in names }) return null
        return runCatching { json.decodeFromJsonElement(AppSettings.serializer(), root) }.getOrNull()
    }

    /** The full backup bundle in [text], or null when it is not one. */
    fun readBackup(text: String): AppBackup.Contents? = AppBackup.read(text)
}
