/*
 * Writes and reads one JSON backup holding settings, subscriptions, profiles and the active
 * profile id. export builds the object text by hand, encoding each part with its own serializer.
 * read spots the file by its marker key, tries a strict decode into Payload and, if that throws,
 * reparses the tree and decodes each part alone, dropping list items that fail. Both paths give
 * null when the marker version is missing or not positive.
 */
package dev.rennelia.zedsecure.data.config

import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.domain.model.AppSettings
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Whole-app backup: app options together with all subscriptions and profiles, in a single file.
 *
 * The envelope is deliberately tolerant: each part decodes on its own, so an unreadable part
 * comes back empty or null instead of failing the whole read.
 */
object AppBackup {

    /** Suggested name for the exported file. */
    const val FILE_NAME = "zedsecure-backup.json"

    /**
     * The key that marks a backup; its value is the format version.
     */
    private const val MARK = "zedsecureBackup"
    private const val VERSION = 1

    class Contents(
        /** The exported options, or null when the file carried none or they were unreadable. */
        val settings: AppSettings?,
        val subscriptions: List<Subscription>,
        val profiles: List<VpnProfile>,
        /** The selected profile at the time of export, best-effort. */
        val activeId: String?,
    )

    /**
     * Gives one object such as
     * {"zedsecureBackup":1,"settings":{...},"subscriptions":[...],"profiles":[...]}, and adds
     * activeId only when it is non-null.
     */
    fun export(
        settings: AppSettings,
        subscriptions: List<Subscription>,
        profiles: List<VpnProfile>,
        activeId: String?,
    ): String = buildString {
        append('{')
        append("\"$MARK\":").append(VERSION)
        /**
         * Settings go through settingsJson so default values are written too, while the other
         * parts use json, which leaves defaults out.
         */
        append(",\"settings\":").append(settingsJson.encodeToString(AppSettings.serializer(), settings))
        append(",\"subscriptions\":").append(json.encodeToString(ListSerializer(Subscription.serializer()), subscriptions))
        append(",\"profiles\":").append(json.encodeToString(ListSerializer(VpnProfile.serializer()), profiles))
        if (activeId != null) append(",\"activeId\":").append(json.encodeToString(String.serializer(), activeId))
        append('}')
    }

    /** Parses [text], or returns null when it is not a ZedSecure backup at all. */
    fun read(text: String): Contents? {
        // Text without the quoted marker anywhere is rejected before any parsing.
        if (!text.contains("\"$MARK\"")) return null
        // A decode failure is swallowed so control falls through to the element-wise read, while
        // on success the return leaves read.
        runCatching { json.decodeFromString(Payload.serializer(), text) }.onSuccess { payload ->
            if (payload.version <= 0) return null
            return Contents(
                settings = payload.settings.toSettings(),
                subscriptions = payload.subscriptions,
                profiles = payload.profiles,
                activeId = payload.activeId,
            )
        }
        // Fall back to a lenient element-wise read for files a stricter pass rejects.
        return runCatching {
            val root = json.parseToJsonElement(text).jsonObject
            // A version that is absent or does not parse as an integer counts as 0 and makes read
            // return null.
            val version = (root["$MARK"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
            if (version <= 0) return null
            Contents(
                settings = root["settings"].toSettings(),
                subscriptions = root["subscriptions"].items(Subscription.serializer()),
                profiles = root["profiles"].items(VpnProfile.serializer()),
                activeId = (root["activeId"] as? JsonPrimitive)?.contentOrNull,
            )
        }.getOrNull()
    }

    /**
     * settings stays a raw JsonElement so a bad settings object cannot fail the strict pass, and
     * every field has a default so absent keys are allowed.
     */
    @Serializable
    private class Payload(
        @SerialName(MARK) val version: Int = 0,
        val settings: JsonElement? = null,
        val subscriptions: List<Subscription> = emptyList(),
        val profiles: List<VpnProfile> = emptyList(),
        val activeId: String? = null,
    )

    /** Decodes [AppSettings] from [this], or null when absent or unreadable. */
    private fun JsonElement?.toSettings(): AppSettings? {
        val element = this ?: return null
        return runCatching { settingsJson.decodeFromJsonElement(AppSettings.serializer(), element) }.getOrNull()
    }

    private fun <T> JsonElement?.items(serializer: KSerializer<T>): List<T> {
        // A missing or non-array element yields an empty list.
        val array = (this as? JsonArray) ?: emptyList()
        // Elements that fail to decode are skipped.
        return array.mapNotNull { runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull() }
    }

    private val json = Json {
        ignoreUnknownKeys = true
        // A null for a non-nullable field with a default, or an unknown enum value, takes that
        // default instead of failing.
        coerceInputValues = true
    }

    // Defaults are encoded so the backup carries every option explicitly.
    private val settingsJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
    }
}
