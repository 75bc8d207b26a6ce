/*
 * The typeface choices of the UI; Auto picks by language.
 */
package dev.rennelia.zedsecure.domain.model

/** Which font the UI uses. */
enum class UiFont { Auto }
