package dev.rennelia.zedsecure.data.net

/**
 * Live progress a test step reports: the direction ([upload]), the payload size ([bytes]),
 * and how many of [count] transfers are [done].
 */
data class SpeedStep(val upload: Boolean, val bytes: Long, val done: Int, val count: Int)
