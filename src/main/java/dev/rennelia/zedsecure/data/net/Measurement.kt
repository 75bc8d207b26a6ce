/*
 * One entry of the speed-test schedule: a run of idle pings or a set of transfers of one size in
 * one direction.
 */
package dev.rennelia.zedsecure.data.net

/** A schedule entry of SpeedTestEngine. */
sealed class Measurement {
    /** [count] idle pings. */
    data class Latency(val count: Int) : Measurement()

    /**
     * [count] transfers of [bytes] each, uploads when [upload]. [bypassFinishRule] keeps a slow set
     * from ending its direction (the warmup).
     */
    data class Bandwidth(
        val upload: Boolean,
        val bytes: Long,
        val count: Int,
        val bypassFinishRule: Boolean = false,
    ) : Measurement()
}
