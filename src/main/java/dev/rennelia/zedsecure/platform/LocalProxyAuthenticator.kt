/*
 * Installs a process-wide java.net.Authenticator that answers the JDK's own SOCKS5 client with the
 * local proxy's credentials (LocalProxyAuth.current), and only for a loopback proxy.
 */
package dev.rennelia.zedsecure.platform

import dev.rennelia.zedsecure.domain.config.LocalProxyAuth
import java.net.Authenticator
import java.net.InetAddress
import java.net.PasswordAuthentication

/** Sets the default Authenticator to one that logs in to the local SOCKS port. */
fun installLocalProxyAuthenticator() {
    Authenticator.setDefault(object : Authenticator() {
        override fun getPasswordAuthentication(): PasswordAuthentication? {
            val c = LocalProxyAuth.current ?: return null
            val protocol = requestingProtocol.orEmpty()
            val loopback = requestingSite?.isLoopbackAddress == true ||
                runCatching { InetAddress.getByName(requestingHost).isLoopbackAddress }.getOrDefault(false)
            if (!protocol.startsWith("SOCKS", ignoreCase = true) || !loopback) return null
            return PasswordAuthentication(c.user, c.pass.toCharArray())
        }
    })
}
