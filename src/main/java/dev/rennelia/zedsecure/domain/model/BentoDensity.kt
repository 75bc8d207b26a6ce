/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** How tightly Bento tiles are packed. */
@Serializable
enum class BentoDensity { Comfortable, Compact }
