/*
 * Thrown inside a transfer when the byte callback asks to stop. It is a plain exception, not a
 * CancellationException, so the engine ends the run in Stopped instead of rethrowing it.
 */
package dev.rennelia.zedsecure.data.net

/** A transfer was stopped by its byte callback. */
class SpeedAbort : Exception("speed test stopped")
