/*
 * The six states the connection walks through. VpnManager moves between them; the home screens
 * of every design switch on them exhaustively.
 */
package dev.rennelia.zedsecure.domain.model

/** State of the app's own tunnel. */
enum class ConnectionState {
    Idle, Connecting, Connected, Disconnecting, Reconnecting, Error;

    /** True while the tunnel is up. */
    @get:JvmName("activeNow")
    val isActive: Boolean get() = this == Connected

    /** True while the tunnel is coming up, going down or coming back. */
    @get:JvmName("transitioningNow")
    val isTransitioning: Boolean get() = this == Connecting || this == Reconnecting || this == Disconnecting

    /** Same as [isActive], in call form. */
    fun isActive(): Boolean = isActive

    /** Same as [isTransitioning], in call form. */
    fun isTransitioning(): Boolean = isTransitioning
}
