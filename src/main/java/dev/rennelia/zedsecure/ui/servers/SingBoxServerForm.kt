/*
 * Renders the editable Compose form for a sing-box server draft. It reads every value from the
 * SingBoxDraft and writes each edit straight back, either through typed properties (name, server,
 * port, user, password, quic, socks4a) or through string keys via get and set. SingBoxFields shows
 * the fields common to all kinds, then the ones for the draft's kind. Text fields, switches and
 * pickers all go through the private helpers below. Booleans are kept as the strings "1" or "",
 * and some setters clear keys that the new choice makes irrelevant.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.config.SingBoxLinks
import dev.rennelia.zedsecure.domain.config.SingBoxTuning
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.manual_allow_insecure
import dev.rennelia.zedsecure.shared.resources.manual_alpn
import dev.rennelia.zedsecure.shared.resources.manual_auth
import dev.rennelia.zedsecure.shared.resources.manual_bandwidth_down
import dev.rennelia.zedsecure.shared.resources.manual_bandwidth_up
import dev.rennelia.zedsecure.shared.resources.manual_ech
import dev.rennelia.zedsecure.shared.resources.manual_fingerprint
import dev.rennelia.zedsecure.shared.resources.manual_hop_interval
import dev.rennelia.zedsecure.shared.resources.manual_masque_headers
import dev.rennelia.zedsecure.shared.resources.manual_mode
import dev.rennelia.zedsecure.shared.resources.manual_obfs_password
import dev.rennelia.zedsecure.shared.resources.manual_password
import dev.rennelia.zedsecure.shared.resources.manual_port
import dev.rennelia.zedsecure.shared.resources.manual_port_hopping
import dev.rennelia.zedsecure.shared.resources.manual_remark
import dev.rennelia.zedsecure.shared.resources.manual_sni
import dev.rennelia.zedsecure.shared.resources.manual_username
import dev.rennelia.zedsecure.shared.resources.manual_uuid
import dev.rennelia.zedsecure.shared.resources.manual_address
import dev.rennelia.zedsecure.shared.resources.sb_congestion
import dev.rennelia.zedsecure.shared.resources.sb_disable_mtu
import dev.rennelia.zedsecure.shared.resources.sb_disable_sni
import dev.rennelia.zedsecure.shared.resources.sb_heartbeat
import dev.rennelia.zedsecure.shared.resources.sb_idle_check
import dev.rennelia.zedsecure.shared.resources.sb_idle_timeout
import dev.rennelia.zedsecure.shared.resources.sb_insecure_concurrency
import dev.rennelia.zedsecure.shared.resources.sb_min_idle
import dev.rennelia.zedsecure.shared.resources.sb_network
import dev.rennelia.zedsecure.shared.resources.sb_quic
import dev.rennelia.zedsecure.shared.resources.sb_quic_congestion
import dev.rennelia.zedsecure.shared.resources.sb_recv_window
import dev.rennelia.zedsecure.shared.resources.sb_recv_window_conn
import dev.rennelia.zedsecure.shared.resources.sb_snell_obfs
import dev.rennelia.zedsecure.shared.resources.sb_snell_obfs_host
import dev.rennelia.zedsecure.shared.resources.sb_snell_psk
import dev.rennelia.zedsecure.shared.resources.sb_snell_psk_short
import dev.rennelia.zedsecure.shared.resources.sb_snell_reuse
import dev.rennelia.zedsecure.shared.resources.sb_snell_userkey
import dev.rennelia.zedsecure.shared.resources.sb_snell_version
import dev.rennelia.zedsecure.shared.resources.sb_socks4a
import dev.rennelia.zedsecure.shared.resources.sb_udp_over_stream
import dev.rennelia.zedsecure.shared.resources.sb_udp_relay
import dev.rennelia.zedsecure.shared.resources.sb_zero_rtt
import dev.rennelia.zedsecure.ui.components.PickerField
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Editable form fields for the sing-box protocol kinds. Values live in [SingBoxDraft]'s flat string
 * map; the enum pickers are the shared [PickerField].
 */
@Composable
fun SingBoxFields(draft: SingBoxDraft) {
    // The remark, address and port rows come first for every kind, ahead of the per-kind branch.
    SbField(draft.name, { draft.name = it }, Res.string.manual_remark)
    SbField(draft.server, { draft.server = it }, Res.string.manual_address)
    // Non-digits are removed and the result is cut to five characters, so typing "12a34567" stores
    // "12345". This filter is the only limit on the port.
    SbField(draft.port, { draft.port = it.filter(Char::isDigit).take(5) }, Res.string.manual_port, number = true)

    // Each branch shows only its own keys. Keys written by another kind stay in the draft; they
    // are just not rendered here.
    when (draft.kind) {
        // TUIC — UUID + password, congestion/UDP options and TLS.
        SingBoxKind.TUIC -> {
            SbField(draft.user, { draft.user = it }, Res.string.manual_uuid)
            SbField(draft.password, { draft.password = it }, Res.string.manual_password)
            PickerField(stringResource(Res.string.sb_congestion), TUIC_CONGESTION,
                draft.get("congestion_control"), { draft.set("congestion_control", it) })
            // This uses the same truth rule as SbSwitch: "1" or any casing of "true" counts as on,
            // and anything else, including an empty value, counts as off.
            val over = draft.get("udp_over_stream").let { it == "1" || it.equals("true", true) }
            LabeledToggle(stringResource(Res.string.sb_udp_over_stream), over) {
                draft.set("udp_over_stream", if (it) "1" else "")
                if (it) draft.set("udp_relay_mode", "")  // relay mode is hidden while over-stream is on
            }
            // The relay picker appears only while over-stream is off, which matches the clearing
            // of udp_relay_mode in the toggle handler above.
            if (!over) {
                PickerField(stringResource(Res.string.sb_udp_relay), TUIC_RELAY,
                    draft.get("udp_relay_mode"), { draft.set("udp_relay_mode", it) })
            }
            SbSwitch(Res.string.sb_zero_rtt, draft, "zero_rtt_handshake")
            SbField(draft.get("heartbeat"), { draft.set("heartbeat", it) }, Res.string.sb_heartbeat)
            // "h3" is only a placeholder hint. It is never written into the draft's "alpn" value.
            TlsFields(draft, alpnDefault = "h3", fingerprint = false)
        }
        // AnyTLS — password, idle-session tuning and TLS.
        SingBoxKind.ANYTLS -> {
            SbField(draft.password, { draft.password = it }, Res.string.manual_password)
            SbField(draft.get("idle_session_check_interval"),
                { draft.set("idle_session_check_interval", it) }, Res.string.sb_idle_check)
            SbField(draft.get("idle_session_timeout"),
                { draft.set("idle_session_timeout", it) }, Res.string.sb_idle_timeout)
            // Digits only, capped at four, so "12x345" becomes "1234".
            SbField(draft.get("min_idle_session"),
                { draft.set("min_idle_session", it.filter(Char::isDigit).take(4)) },
                Res.string.sb_min_idle, number = true)
            TlsFields(draft, alpnDefault = null, fingerprint = true)
        }
        // Hysteria v1 — bandwidth (Mbps) and TLS.
        SingBoxKind.HYSTERIA -> {
            // Hysteria v1's identity is the `auth` string.
            SbField(draft.user, { draft.user = it }, Res.string.manual_auth)
            // Bandwidth fields keep up to six digits, so typing "1,000" stores "1000".
            SbField(draft.get("upmbps"), { draft.set("upmbps", it.filter(Char::isDigit).take(6)) },
                Res.string.manual_bandwidth_up, number = true)
            SbField(draft.get("downmbps"), { draft.set("downmbps", it.filter(Char::isDigit).take(6)) },
                Res.string.manual_bandwidth_down, number = true)
            // Obfuscation password (link `obfsParam`).
            SbField(draft.get("obfsParam"), { draft.set("obfsParam", it) }, Res.string.manual_obfs_password)
            // Port-hopping range; the hop interval is shown only once a range is set.
            SbField(draft.get("mport"), { draft.set("mport", it) }, Res.string.manual_port_hopping)
            // Because isNotBlank is used, a range of only spaces also hides the interval. Clearing
            // the range hides hop_interval but leaves its stored value in place.
            if (draft.get("mport").isNotBlank()) {
                SbField(draft.get("hop_interval"), { draft.set("hop_interval", it) }, Res.string.manual_hop_interval)
            }
            // QUIC receive windows.
            SbField(draft.get("recv_window_conn"),
                { draft.set("recv_window_conn", it.filter(Char::isDigit).take(12)) },
                Res.string.sb_recv_window_conn, number = true)
            // Both receive-window fields keep up to twelve digits and drop every other character.
            SbField(draft.get("recv_window"),
                { draft.set("recv_window", it.filter(Char::isDigit).take(12)) },
                Res.string.sb_recv_window, number = true)
            SbSwitch(Res.string.sb_disable_mtu, draft, "disable_mtu_discovery")
            // Since sniKey is not "sni", TlsFields skips its ECH field for Hysteria.
            TlsFields(draft, alpnDefault = "hysteria", fingerprint = false, sniKey = "peer")  // SNI stored as `peer`
        }
        // NaiveProxy — basic-auth credentials, optional QUIC transport and TLS server name / ECH.
        SingBoxKind.NAIVE -> {
            SbField(draft.user, { draft.user = it }, Res.string.manual_username)
            SbField(draft.password, { draft.password = it }, Res.string.manual_password)
            // QUIC transport toggle; its congestion profile is shown only when it is on.
            LabeledToggle(stringResource(Res.string.sb_quic), draft.quic) { draft.quic = it }
            // The congestion picker depends on the typed quic property, not on a string key.
            if (draft.quic) {
                PickerField(stringResource(Res.string.sb_quic_congestion), NAIVE_CONGESTION,
                    draft.get("quic_congestion_control"), { draft.set("quic_congestion_control", it) })
            }
            // extra-headers is the header list (shown ';'-separated, stored CRLF-joined).
            SbField(draft.get("insecure-concurrency"),
                { draft.set("insecure-concurrency", it.filter(Char::isDigit).take(3)) },
                Res.string.sb_insecure_concurrency, number = true)
            // The stored value "A: 1\r\nB: 2" is shown as "A: 1; B: 2". The input "A: 1;; B: 2 ;"
            // is split on ';', trimmed, stripped of empty parts and stored as "A: 1\r\nB: 2". The
            // field keeps the text as typed, so a trailing ';' stays visible while editing.
            var headersText by remember(draft) { mutableStateOf(draft.get("extra-headers").replace("\r\n", "; ")) }
            SbField(headersText,
                { v -> headersText = v
                    draft.set("extra-headers",
                    v.split(';').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\r\n")) },
                Res.string.manual_masque_headers)
            // Naive writes its SNI and ECH directly instead of calling TlsFields, so it shows no
            // ALPN, fingerprint, disable-SNI or insecure controls.
            SbField(draft.get("sni"), { draft.set("sni", it) }, Res.string.manual_sni)
            SbField(draft.get("ech"), { draft.set("ech", it) }, Res.string.manual_ech)
        }
        // SOCKS4 — user ID and the SOCKS4a toggle.
        SingBoxKind.SOCKS4 -> {
            // SOCKS4 reuses the user property for the user ID and has no password field.
            SbField(draft.user, { draft.user = it }, Res.string.manual_username)
            LabeledToggle(stringResource(Res.string.sb_socks4a), draft.socks4a) { draft.socks4a = it }
        }
        // Snell v4/v6 — the PSK is the auth.
        SingBoxKind.SNELL -> {
            SbField(draft.password, { draft.password = it }, Res.string.sb_snell_psk)
            // Warn inline about a too-short PSK; the field still saves.
            if (draft.snellKeyTooShort && draft.password.isNotEmpty()) {
                // The warning appears only when the draft reports a short key and the PSK is
                // non-empty, so an empty field shows no error.
                Text(
                    stringResource(Res.string.sb_snell_psk_short),
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // An empty stored version is displayed as "4", but nothing is stored until the user
            // picks one. The check below compares the stored value, so an empty version takes the
            // v4 (obfs) branch, which matches the display.
            PickerField(stringResource(Res.string.sb_snell_version), SNELL_VERSIONS,
                draft.get("version").ifEmpty { "4" }, { v ->
                    if (v != draft.get("version").ifEmpty { "4" }) {          // reset the now-irrelevant version's knobs
                        listOf("obfs", "obfs-host", "mode").forEach { draft.set(it, "") }
                        draft.set("version", v)
                    }
                })
            // v6 offers only the mode picker. Every other version gets the obfs picker and the
            // optional host.
            if (draft.get("version") == "6") {
                PickerField(stringResource(Res.string.manual_mode), SNELL_MODES, draft.get("mode"),
                    { draft.set("mode", it) })
            } else {
                PickerField(stringResource(Res.string.sb_snell_obfs), SNELL_OBFS, draft.get("obfs"), { v ->
                    draft.set("obfs", v)
                    if (v.isEmpty() || v == "none") draft.set("obfs-host", "")  // drop a stale host
                })
                // The host field is shown only for the "http" or "tls" obfs values. Other values
                // hide it, though for them the host is cleared only on empty or "none".
                if (draft.get("obfs") == "http" || draft.get("obfs") == "tls") {
                    // The host is trimmed on every keystroke, so leading and trailing spaces are
                    // never stored.
                    SbField(draft.get("obfs-host"), { draft.set("obfs-host", it.trim()) }, Res.string.sb_snell_obfs_host)
                }
            }
            SbField(draft.get("userkey"), { draft.set("userkey", it) }, Res.string.sb_snell_userkey)
            PickerField(stringResource(Res.string.sb_network), SNELL_NETWORKS, draft.get("network"),
                { draft.set("network", it) })
            // Connection reuse is a plain "1"/"" switch stored under "reuse".
            SbSwitch(Res.string.sb_snell_reuse, draft, "reuse")
        }
    }
}

/** TLS: SNI + ALPN (+ uTLS fingerprint), ECH when the SNI key is `sni`, and the SNI/insecure toggles. */
@Composable
private fun TlsFields(draft: SingBoxDraft, alpnDefault: String?, fingerprint: Boolean, sniKey: String = "sni") {
    // The SNI is written under sniKey, so Hysteria keeps it in "peer" while the other callers use
    // "sni".
    SbField(draft.get(sniKey), { draft.set(sniKey, it) }, Res.string.manual_sni)
    // This calls OutlinedTextField directly, not SbField, so it can show a placeholder. When
    // alpnDefault is null there is no placeholder at all.
    OutlinedTextField(
        value = draft.get("alpn"), onValueChange = { draft.set("alpn", it) },
        label = { Text(stringResource(Res.string.manual_alpn)) },
        placeholder = alpnDefault?.let { { Text(it) } },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
    if (fingerprint) {
        // An empty option labelled "—" comes first, and each fingerprint name serves as both value
        // and label.
        PickerField(stringResource(Res.string.manual_fingerprint),
            listOf("" to "—") + SingBoxTuning.FINGERPRINTS.map { it to it },
            draft.get("fp"), { draft.set("fp", it) })
    }
    // ECH is offered only when the SNI key is "sni". With "peer" the ECH row is omitted.
    if (sniKey == "sni") SbField(draft.get("ech"), { draft.set("ech", it) }, Res.string.manual_ech)
    // `disable_sni` — send the TLS handshake with no SNI extension.
    SbSwitch(Res.string.sb_disable_sni, draft, "disable_sni")
    // `insecure` — accept a self-signed / IP-only server certificate.
    SbSwitch(Res.string.manual_allow_insecure, draft, "insecure")
}

/**
 * Boolean toggle stored on the draft: a labeled [LabeledToggle] whose checked state is true for
 * `"1"`/`"true"` and which writes `"1"`/`""` back.
 */
@Composable
private fun SbSwitch(label: StringResource, draft: SingBoxDraft, key: String) {
    // "TRUE" also counts as on, while values such as "0" or "yes" count as off. Turning the switch
    // off writes "" rather than "0".
    val on = draft.get(key).let { it == "1" || it.equals("true", ignoreCase = true) }
    LabeledToggle(stringResource(label), on) { draft.set(key, if (it) "1" else "") }
}

/** Label + trailing Switch row. */
@Composable
private fun LabeledToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the label take the remaining width, which pushes the Switch to the
        // row's end.
        Text(label, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * A single-line, full-width text field. Setting number only swaps in a numeric keyboard and does
 * not filter input; the callers' onValueChange lambdas do the digit filtering.
 */
@Composable
private fun SbField(
    value: String, onValueChange: (String) -> Unit, label: StringResource, number: Boolean = false,
) {

    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number)
        else KeyboardOptions.Default,
    )
}

// TUIC enum pickers — Pair(value, label) options.
private val TUIC_CONGESTION = listOf(
    "" to "—", "cubic" to "cubic", "new_reno" to "new_reno", "bbr" to "bbr",
)
/**
 * As in the other pickers, the empty value labelled "—" leaves the relay mode unset.
 */
private val TUIC_RELAY = listOf("" to "—", "native" to "native", "quic" to "quic")

// NaiveProxy QUIC congestion profile — shown only with the quic transport on.
private val NAIVE_CONGESTION = listOf(
    "" to "—", "bbr" to "bbr", "bbr2" to "bbr2", "cubic" to "cubic", "reno" to "reno",
)

// Snell pickers; the obfs and mode values come from SingBoxLinks.
private val SNELL_VERSIONS = listOf("4" to "v4", "6" to "v6")
/**
 * The obfs and mode lists get an empty first option, and each value from SingBoxLinks is also used
 * as its label.
 */
private val SNELL_OBFS = listOf("" to "—") + SingBoxLinks.SNELL_OBFS.map { it to it }
private val SNELL_MODES = listOf("" to "—") + SingBoxLinks.SNELL_MODES.map { it to it }

// Snell outbound network — blank = both networks.
private val SNELL_NETWORKS = listOf(
    "" to "TCP + UDP", "tcp" to "TCP", "udp" to "UDP",
)
