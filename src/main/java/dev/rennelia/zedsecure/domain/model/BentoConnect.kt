/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The connect control of the Bento home. */
@Serializable
enum class BentoConnect { Slide, Rail, Hold, Tile, Morph, Button }
