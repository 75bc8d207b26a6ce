/*
 * Turns the error text of a failed connection (the core's own output or VpnManager's message)
 * into a cause with a title, a one-line headline and the steps that usually fix it. classify
 * matches the text against known phrases in order; the first hit wins and anything else is
 * Unknown. The raw text is kept so the UI can show it.
 */
package dev.rennelia.zedsecure.core

/** A classified connection failure. */
data class ConnectionFault(
    val cause: Cause,
    val title: String,
    val headline: String,
    val steps: List<String>,
    val detail: String?,
    val raw: String,
) {
    /** What went wrong, as far as the text tells. */
    enum class Cause {
        Unknown, CoreMissing, PortInUse, BadConfig, ServerUnreachable, Timeout, TlsFailed,
        AuthFailed, DnsFailed, GeoFilesMissing,
    }

    companion object {
        /** Words of a geo data file; a message naming one is about the geo files, not the core. */
        private const val GEO_FILES = """geosite|geoip|\.dat"""

        private class Rule(val cause: Cause, val title: String, val headline: String, val steps: List<String>, val match: Regex)

        private val rules = listOf(
            Rule(
                Cause.CoreMissing, "Core not found", "The proxy core could not be started.",
                listOf("Check the core command in the settings.", "Install the core or point the command at it."),
                Regex("""^(?![\s\S]*(?:$GEO_FILES))[\s\S]*?(?:cannot run program|no such file or directory|error=2,|command not found|executable file not found|permission denied)""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.PortInUse, "Local port busy", "Another program already uses the local proxy port.",
                listOf("Close the other proxy or VPN program.", "Connect again."),
                Regex("""address already in use|bind: |failed to listen""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.GeoFilesMissing, "Geo files missing", "The routing rules need geoip/geosite files that are not there.",
                listOf("Download the geo files in Settings › Assets.", "Or turn off the rules that use geosite/geoip."),
                Regex(GEO_FILES, RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.BadConfig, "Invalid configuration", "The core rejected the server's configuration.",
                listOf("Check the server's settings or import its link again.", "Try another server."),
                Regex("""failed to (load|parse|build|read) config|invalid config|unknown (protocol|field)|json: |failed to create|failed to load|invalid character|unexpected end of json""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.TlsFailed, "TLS handshake failed", "The secure handshake with the server failed.",
                listOf("Check the server name (SNI) and the fingerprint.", "Check allowInsecure and the server's certificate."),
                Regex("""tls|handshake|x509|certificate|reality""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.AuthFailed, "Login refused", "The server refused the user id or password.",
                listOf("Check the server's id or password.", "Update the subscription; the account may have changed."),
                Regex("""invalid user|auth(entication)? fail|unauthori[sz]ed|bad password|invalid password""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.DnsFailed, "Name lookup failed", "The server's address could not be resolved.",
                listOf("Check the server address.", "Check the DNS settings."),
                Regex("""no such host|lookup .* failed|failed to resolve|unknown host""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.Timeout, "Timed out", "The tunnel did not answer in time.",
                listOf("Check your internet connection.", "Try another server."),
                Regex("""timed? ?out|deadline exceeded|i/o timeout""", RegexOption.IGNORE_CASE),
            ),
            Rule(
                Cause.ServerUnreachable, "Server unreachable", "The server could not be reached.",
                listOf("Check the server address and port.", "Check your internet connection.", "Try another server."),
                Regex("""connection refused|network is unreachable|no route to host|connection reset|failed to dial|exited with code|core stopped|sent no response""", RegexOption.IGNORE_CASE),
            ),
        )

        /** Classifies [text]; never null, Unknown when nothing matches. */
        fun classify(text: String): ConnectionFault {
            val raw = text.trim()
            val rule = rules.firstOrNull { it.match.containsMatchIn(raw) }
                ?: return ConnectionFault(
                    Cause.Unknown, "Connection failed", "The connection could not be made.",
                    listOf("Open the logs for details.", "Try another server."), raw.lineSequence().firstOrNull(), raw,
                )
            val line = raw.lineSequence().firstOrNull { rule.match.containsMatchIn(it) }
            return ConnectionFault(rule.cause, rule.title, rule.headline, rule.steps, line, raw)
        }

        /** [classify] for a non-blank message, else null. */
        fun fromMessage(message: String?): ConnectionFault? =
            message?.takeIf { it.isNotBlank() }?.let { classify(it) }
    }
}
