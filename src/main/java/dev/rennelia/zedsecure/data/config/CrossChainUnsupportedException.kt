/*
 * Reports a cross chain that cannot be built; the reason can use the DIALER or CARRIER constants
 * and is shown with the engine.
 */
package dev.rennelia.zedsecure.data.config

class CrossChainUnsupportedException(val reason: String, val engine: String) :
    Exception("Cross chain unsupported ($reason): $engine") {
    companion object {
        const val DIALER = "dialer"
        const val CARRIER = "carrier"
    }
}
