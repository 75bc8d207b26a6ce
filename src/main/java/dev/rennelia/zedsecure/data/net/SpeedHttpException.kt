/*
 * A speed-test request answered with a status that is neither success nor a refusal the engine
 * handles.
 */
package dev.rennelia.zedsecure.data.net

/** The speed server answered HTTP [status]. */
class SpeedHttpException(val status: Int) : Exception("The speed server answered HTTP $status")
