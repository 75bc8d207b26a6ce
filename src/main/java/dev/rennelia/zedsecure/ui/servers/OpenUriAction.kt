/*
 * Forwards a URI string unchanged to the platform's openUri when invoked.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.ui.platform.Platform

internal class OpenUriAction(
    private val platform: Platform,
) : (String) -> Unit {
    override fun invoke(uri: String) {
        platform.openUri(uri)
    }
}
