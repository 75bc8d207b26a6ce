package dev.rennelia.zedsecure.data.net

/** Grades per use case. */
data class SpeedScores(val streaming: SpeedGrade?, val gaming: SpeedGrade?, val rtc: SpeedGrade?)
