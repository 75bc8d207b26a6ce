/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The corner shape of Bento cards. */
@Serializable
enum class BentoCorners { Leaf, Soft, Round }
