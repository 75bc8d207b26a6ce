/*
 * Certificate plumbing for the IKEv2 sheet. Ikev2CertBridge and CertImport hold the platform hooks
 * the sheet asks for; each is null where the platform has no such service (this desktop build has
 * no key chain, so client certificates cannot be picked or installed there and the CA is kept as a
 * file). importCredential/importCaCertificate let the user pick a file and check that it is what
 * the row asks for; CertResult turns certificate bytes into PEM; CertSourceRow draws one
 * certificate row with its pick/import/clear buttons.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_clear
import dev.rennelia.zedsecure.ui.platform.Platform
import org.jetbrains.compose.resources.stringResource
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/** IKEv2 hooks of the platform's VPN service; null = not offered here. */
object Ikev2CertBridge {
    /** Whether custom IKE/ESP proposals and identities apply to every auth method. */
    var supportsAdvancedIke: (() -> Boolean)? = null
    /** Checks a proposal string (second argument: true for ESP, false for IKE). */
    var validateProposal: ((String, Boolean) -> Boolean)? = null
    /** Lets the user pick a client certificate already in the key chain; its alias or null. */
    var pickClientCertAlias: (suspend () -> String?)? = null
}

/** Certificate file import; the key-chain hooks are null where there is no key chain. */
object CertImport {
    /** Installs a PKCS#12 credential (bytes, password) into the key chain; its alias or null. */
    var installToKeyChain: ((ByteArray, String?) -> String?)? = null
    /** Whether a CA certificate can be installed system-wide (false: it is kept in the profile). */
    var canInstallCaCert: (() -> Boolean)? = { false }

    /** A picked certificate file: [bytes] null when the file is not the expected kind. */
    class Picked(val unsupported: Boolean, val bytes: ByteArray?, val password: String?, val label: String)

    /** Picks a client credential (PKCS#12) file for [installToKeyChain]; null when the user cancelled. */
    suspend fun importCredential(platform: Platform): Picked? {
        val file = platform.pickFileBytes() ?: return null
        val bytes = file.bytes.takeIf { looksLikePkcs12(it) }
        return Picked(unsupported = false, bytes = bytes, password = null, label = file.name)
    }

    /** Whether [b] starts like a DER PKCS#12 PFX: a SEQUENCE whose first element is INTEGER 3. */
    private fun looksLikePkcs12(b: ByteArray): Boolean {
        if (b.size < 5 || b[0] != 0x30.toByte()) return false
        val l = b[1].toInt() and 0xff
        val i = if (l < 0x80) 2 else 2 + (l and 0x7f)
        return b.size > i + 2 && b[i] == 0x02.toByte() && b[i + 1] == 0x01.toByte() && b[i + 2] == 0x03.toByte()
    }

    /** Picks a CA certificate (PEM or DER); null when the user cancelled. */
    suspend fun importCaCertificate(platform: Platform): Picked? {
        val file = platform.pickFileBytes() ?: return null
        val cert = runCatching {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(file.bytes)) as X509Certificate
        }.getOrNull()
        val label = cert?.subjectX500Principal?.name?.substringAfter("CN=", "")?.substringBefore(',')
            ?.ifBlank { null } ?: file.name
        return Picked(unsupported = false, bytes = cert?.encoded, password = null, label = label)
    }
}

/** Certificate encodings. */
object CertResult {
    /** DER (or PEM) certificate bytes as PEM text. */
    fun bytesToPem(bytes: ByteArray): String {
        val text = bytes.decodeToString()
        if (text.contains("-----BEGIN CERTIFICATE-----")) return text.trim() + "\n"
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes)
        return "-----BEGIN CERTIFICATE-----\n$body\n-----END CERTIFICATE-----\n"
    }
}

/**
 * One certificate source: the label, the current choice (or [noneLabel]), a hint and an error
 * line, and buttons to pick from the key chain, import a file and clear (each shown when offered).
 */
@Composable
fun CertSourceRow(
    label: String,
    currentLabel: String?,
    noneLabel: String,
    hint: String?,
    error: String?,
    onPick: (() -> Unit)? = null,
    onInstall: (() -> Unit)?,
    onClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                currentLabel?.takeIf { it.isNotBlank() } ?: noneLabel,
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = if (currentLabel.isNullOrBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
            )
            onPick?.let { OutlinedButton(it) { Text("Choose") } }
            onInstall?.let { OutlinedButton(it) { Text("Import") } }
            if (!currentLabel.isNullOrBlank()) TextButton(onClear) { Text(stringResource(Res.string.action_clear)) }
        }
        hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}
