/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The colour family of the Bento look. */
@Serializable
enum class BentoPalette { Brand, Accent, Pastel, Vivid, Mono, Citrus, Matcha, Neon, Pistachio, Ocean, Sunset, Berry }
