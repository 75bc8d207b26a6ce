/*
 * Turns a two-letter country code into its display name in the user's language. Both call forms
 * the app uses are offered: countryName(code) and code.countryName(). An unknown code comes back
 * unchanged, which callers read as "no name".
 */
package dev.rennelia.zedsecure.ui.servers

import java.util.Locale

/** Display name of the ISO country [this] (e.g. "DE" → "Germany"); the code itself when unknown. */
fun String.countryName(): String =
    runCatching { Locale.Builder().setRegion(trim().uppercase()).build().displayCountry }
        .getOrNull()?.ifBlank { null } ?: this

/** Display name of the ISO country [code]; the code itself when unknown. */
@JvmName("countryNameOf")
fun countryName(code: String): String = code.countryName()
