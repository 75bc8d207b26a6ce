/*
 * Holds a subscription's optional link overrides as a serializable value and applies them to each
 * server link. Blank fields mean no change, and the actual rewriting and engine tagging are left
 * to SubscriptionPresets.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable

/**
 * Per-subscription server-link rewrite rules. Leave a field blank to keep the original value, or set
 * it to override it in links from this subscription:
 *
 * - [address]        – the host/IP the node dials.
 * - [fingerprint]    – the TLS fingerprint.
 * - [alpn]           – [ALPN_AUTO] or a list of ALPN values.
 * - [finalMask]      – a finalmask profile.
 * - [cipherSuites]   – a TLS cipher selector.
 * - [echConfigList]  – an ECH config list.
 * - [core]           – which engine the link is meant for: [CORE_XRAY] or [CORE_SINGBOX].
 */
@Serializable
data class SubscriptionPreset(
    val address: String = "",
    val fingerprint: String = "",
    val alpn: String = "",
    val finalMask: String = "",
    val cipherSuites: String = "",
    val echConfigList: String = "",
    val core: String = "",
) {
    /**
     * Whitespace-only fields count as unset, so a preset made only of spaces is treated as empty
     * and links pass through untouched.
     */
    val isEmpty: Boolean
        get() = listOf(address, fingerprint, alpn, finalMask, cipherSuites, echConfigList, core).all { it.isBlank() }

    /**
     * Returns [link] with these overrides applied, or [link] unchanged if nothing is set. A step that
     * fails is skipped and the previous value is kept.
     */
    fun apply(link: String): String {
        if (isEmpty) return link
        // The trimmed link is rewritten first, and the core tag is then added to that result. If
        // rewrite throws, withCore still runs on the original untrimmed link.
        val rewritten = runCatching { SubscriptionPresets.rewrite(link.trim(), this) }.getOrDefault(link)
        return runCatching { SubscriptionPresets.withCore(rewritten, core) }.getOrDefault(rewritten)
    }

    companion object {
        /** Special [alpn] value. */
        const val ALPN_AUTO = "auto"
        const val CORE_XRAY = "xray"
        const val CORE_SINGBOX = "singbox"
    }
}
