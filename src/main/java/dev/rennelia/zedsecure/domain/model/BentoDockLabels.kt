/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** When the Bento dock shows its labels. */
@Serializable
enum class BentoDockLabels { Active, Always, Never }
