/*
 * Quality grades from worst to best; the engine picks one by position (0..4), so the order matters.
 */
package dev.rennelia.zedsecure.data.net

/** A use-case grade, worst first. */
enum class SpeedGrade { BAD, POOR, AVERAGE, GOOD, GREAT }
