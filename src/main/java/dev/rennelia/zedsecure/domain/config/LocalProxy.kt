package dev.rennelia.zedsecure.domain.config

/** The loopback ports the tunnel exposes locally. */
object LocalProxy {
    /** Fixed local SOCKS5 port. */
    const val SOCKS_PORT = 10808
}
