/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The size of Bento page titles. */
@Serializable
enum class BentoTitle { Large, Huge, Compact }
