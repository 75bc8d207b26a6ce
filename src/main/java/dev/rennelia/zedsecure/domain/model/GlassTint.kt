/*
 * Lists the accent colours the user can pick; kotlinx.serialization stores each one by its
 * constant name, so renaming an entry changes stored data.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The user's accent colour for the glass chrome. */
@Serializable
enum class GlassTint {
    Blue,
    Indigo,
    Purple,
    Pink,
    Red,
    Orange,
    Green,
    Mint,
    Teal,
    Cyan,
    Brown,
    Graphite,
}
