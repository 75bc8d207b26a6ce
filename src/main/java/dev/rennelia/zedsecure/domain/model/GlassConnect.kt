/*
 * Stored by constant name inside the serializable Bento/Glass preferences, so an entry's name must stay stable.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The connect control of the Glass home. */
@Serializable
enum class GlassConnect { Z, Flat, Glass, Button, Switch, Slider, Peek }
