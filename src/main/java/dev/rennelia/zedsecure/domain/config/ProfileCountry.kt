/*
 * Finds a profile's country code. A countryCode field that is exactly two letters after trimming
 * wins, and otherwise the name is scanned for a flag emoji.
 */
package dev.rennelia.zedsecure.domain.config

/**
 * The country behind a profile - explicit code first, then a flag emoji in the
 * name.
 */
object ProfileCountry {

    // Regional-indicator code points: U+1F1E6 = 'A'.
    private const val FIRST_INDICATOR = 0x1F1E6
    private const val LAST_INDICATOR = 0x1F1FF

    /** The profile's 2-letter country code, uppercased - or null when unknown. */
    fun of(profile: VpnProfile): String? =
        profile.countryCode?.trim()?.uppercase()?.takeIf { it.length == 2 } ?: fromFlag(profile.name)

    /**
     * A flag emoji in the name - two adjacent regional indicators - decoded to a
     * country code.
     */
    fun fromFlag(text: String): String? {
        var previous = -1
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val letter = if (cp in FIRST_INDICATOR..LAST_INDICATOR) cp - FIRST_INDICATOR else -1
            // In "🇩🇪 Berlin", D gives previous 3, then E gives letter 4, and the result is "DE".
            // Any code point that is not an indicator resets previous to -1, so the two indicators
            // must be adjacent.
            if (letter >= 0 && previous >= 0) return "${'A' + previous}${'A' + letter}"
            previous = letter
            // Regional indicators are supplementary code points, so the index moves two chars for
            // each one.
            i += Character.charCount(cp)
        }
        return null
    }
}
