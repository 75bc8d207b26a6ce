/*
 * Shows a modal bottom sheet form for an IKEv2 profile and passes a newly built Ikev2Profile to
 * onSave. Each input is a remembered mutable state seeded once from the initial profile. Flags
 * derived from these states are recomputed on every recomposition and decide which fields appear
 * and whether Save is enabled. Certificate picking and importing run in coroutines on the
 * composition scope and write their results back into the same states. Secret fields start empty:
 * typed text is sealed at save time, and an empty field carries the stored sealed value over.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.domain.config.Ikev2Auth
import dev.rennelia.zedsecure.domain.config.Ikev2Profile
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.cert_ca_file_only
import dev.rennelia.zedsecure.shared.resources.cert_error_install_failed
import dev.rennelia.zedsecure.shared.resources.cert_error_not_certificate
import dev.rennelia.zedsecure.shared.resources.cert_error_not_credential
import dev.rennelia.zedsecure.shared.resources.cert_keychain_hint
import dev.rennelia.zedsecure.shared.resources.ikev2_add_title
import dev.rennelia.zedsecure.shared.resources.ikev2_advanced_scope
import dev.rennelia.zedsecure.shared.resources.ikev2_advanced_title
import dev.rennelia.zedsecure.shared.resources.ikev2_algorithms
import dev.rennelia.zedsecure.shared.resources.ikev2_algorithms_intro
import dev.rennelia.zedsecure.shared.resources.ikev2_ca
import dev.rennelia.zedsecure.shared.resources.ikev2_ca_auto
import dev.rennelia.zedsecure.shared.resources.ikev2_ca_imported
import dev.rennelia.zedsecure.shared.resources.ikev2_client_cert_pick
import dev.rennelia.zedsecure.shared.resources.ikev2_client_identity
import dev.rennelia.zedsecure.shared.resources.ikev2_client_identity_hint
import dev.rennelia.zedsecure.shared.resources.ikev2_esp_algorithms
import dev.rennelia.zedsecure.shared.resources.ikev2_ike_algorithms
import dev.rennelia.zedsecure.shared.resources.ikev2_mtu_label
import dev.rennelia.zedsecure.shared.resources.ikev2_password
import dev.rennelia.zedsecure.shared.resources.ikev2_platform_note
import dev.rennelia.zedsecure.shared.resources.ikev2_profile_name
import dev.rennelia.zedsecure.shared.resources.ikev2_proposal_invalid
import dev.rennelia.zedsecure.shared.resources.ikev2_psk
import dev.rennelia.zedsecure.shared.resources.ikev2_save
import dev.rennelia.zedsecure.shared.resources.ikev2_secret_stored
import dev.rennelia.zedsecure.shared.resources.ikev2_server
import dev.rennelia.zedsecure.shared.resources.ikev2_server_identity
import dev.rennelia.zedsecure.shared.resources.ikev2_server_identity_hint
import dev.rennelia.zedsecure.shared.resources.ikev2_show_advanced
import dev.rennelia.zedsecure.shared.resources.ikev2_type_cert
import dev.rennelia.zedsecure.shared.resources.ikev2_type_eap
import dev.rennelia.zedsecure.shared.resources.ikev2_type_psk
import dev.rennelia.zedsecure.shared.resources.ikev2_user_cert
import dev.rennelia.zedsecure.shared.resources.ikev2_username
import dev.rennelia.zedsecure.shared.resources.ikev2_vpn_type
import dev.rennelia.zedsecure.ui.components.PickerField
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Add or edit a manual IKEv2/IPsec client profile. */
@Composable
fun Ikev2Sheet(
    initial: Ikev2Profile? = null,
    initialName: String = "",
    onDismiss: () -> Unit,
    onSave: (name: String, profile: Ikev2Profile) -> Unit,
) {
    // Coroutines launched from this scope for certificate picking and importing are cancelled when
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Passed to the CertImport import calls, which suspend until the user picks a file or cancels.
    val platform = LocalPlatform.current
    // remember has no keys here, so these states are seeded only on first composition; a different
    // initial passed while the sheet is showing does not reset the form.
    val name = remember { mutableStateOf(initialName) }
    val server = remember { mutableStateOf(initial?.server ?: "") }
    val remoteId = remember { mutableStateOf(initial?.remoteId ?: "") }
    val localId = remember { mutableStateOf(initial?.localId ?: "") }
    // A new profile starts on EAP-MSCHAPv2, which is the first option in the picker below.
    val authType = remember { mutableStateOf(initial?.effectiveAuth ?: Ikev2Auth.EAP_MSCHAPV2) }
    val username = remember { mutableStateOf(initial?.username ?: "") }
    // The stored sealed secret is never copied into the field; it stays in initial and is reused
    // by the save lambda when the field is empty.
    val password = remember { mutableStateOf("") } // blank = keep current
    val psk = remember { mutableStateOf("") }      // blank = keep current
    val caCertPem = remember { mutableStateOf(initial?.caCertPem ?: "") }
    // An empty alias means no client certificate is chosen, which makes a CERTIFICATE profile
    // invalid.
    val userCertAlias = remember { mutableStateOf(initial?.userCertAlias ?: "") }
    // Display name of the imported CA certificate.
    val caCertLabel = remember { mutableStateOf("") }
    // Error text for the client-certificate row; null shows no error. caError plays the same role
    // for the CA row.
    val certError = remember { mutableStateOf<String?>(null) }
    val caError = remember { mutableStateOf<String?>(null) }
    val ikeProposal = remember { mutableStateOf(initial?.ikeProposal ?: "") }
    val espProposal = remember { mutableStateOf(initial?.espProposal ?: "") }
    // Kept as text so the user can clear and retype it; it is parsed and clamped only at save. A
    // new profile shows "1400".
    val mtu = remember { mutableStateOf((initial?.mtu ?: 1400).toString()) }
    val advancedOpen = remember { mutableStateOf(false) }

    val needsUser = authType.value == Ikev2Auth.EAP_MSCHAPV2
    val needsCert = authType.value == Ikev2Auth.CERTIFICATE
    // With no supportsAdvancedIke check from the bridge, advanced IKE counts as supported, but
    // EAP-MSCHAPv2 always turns it off, which shows the scope hint in the advanced section.
    val advancedIkeSupported = (Ikev2CertBridge.supportsAdvancedIke?.invoke() ?: true) &&
        authType.value != Ikev2Auth.EAP_MSCHAPV2
    // Flagged only when the text is non-blank and the validator returns exactly false; if the
    // bridge has no validator, the comparison of null with false fails and nothing is ever
    // flagged. The second argument is false for IKE and true for ESP.
    val ikeProposalBad = ikeProposal.value.isNotBlank() &&
        Ikev2CertBridge.validateProposal?.invoke(ikeProposal.value, false) == false
    val espProposalBad = espProposal.value.isNotBlank() &&
        Ikev2CertBridge.validateProposal?.invoke(espProposal.value, true) == false
    // Example: editing a PSK profile that has a stored key, with the PSK field left empty, is
    // valid because initial.psk is non-blank; a new PSK profile needs typed text. A blank server
    // or a flagged proposal always disables Save.
    val valid = server.value.isNotBlank() && !ikeProposalBad && !espProposalBad && when (authType.value) {
        Ikev2Auth.EAP_MSCHAPV2 ->
            username.value.isNotBlank() &&
                (password.value.isNotBlank() || initial?.password?.isNotBlank() == true)
        Ikev2Auth.CERTIFICATE -> userCertAlias.value.isNotBlank()
        Ikev2Auth.EAP_TLS -> false // EAP-TLS is not offered in the picker
        Ikev2Auth.PSK ->
            psk.value.isNotBlank() || initial?.psk?.isNotBlank() == true
    }

    // Only Hidden and Expanded are allowed, so the sheet has no partially expanded stop and opens
    // fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // imePadding inside the scrolling column lets the lower fields scroll above the on-screen
        // keyboard.
        Column(
            modifier = Modifier.fillMaxWidth()
                .appVerticalScroll(rememberScrollState())
                .imePadding()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(Res.string.ikev2_add_title),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

            Field(server.value, Res.string.ikev2_server, placeholder = "vpn.example.com") { server.value = it }

            // Authentication method: EAP-MSCHAPv2, certificate or PSK.
            PickerField(
                label = stringResource(Res.string.ikev2_vpn_type),
                options = listOf(
                    Ikev2Auth.EAP_MSCHAPV2 to stringResource(Res.string.ikev2_type_eap),
                    Ikev2Auth.CERTIFICATE to stringResource(Res.string.ikev2_type_cert),
                    Ikev2Auth.PSK to stringResource(Res.string.ikev2_type_psk),
                ),
                selected = authType.value,
                onSelected = { authType.value = it },
            )

            if (needsUser) {
                Field(username.value, Res.string.ikev2_username) { username.value = it }
            }
            if (authType.value == Ikev2Auth.EAP_MSCHAPV2) {
                // The supporting line appears only when the edited profile already holds a
                // password, signalling that an empty field keeps it.
                val passwordStored = initial?.password?.isNotBlank() == true
                Field(password.value, Res.string.ikev2_password, isPassword = true,
                    supporting = if (passwordStored) stringResource(Res.string.ikev2_secret_stored) else null,
                ) { password.value = it }
            }
            if (authType.value == Ikev2Auth.PSK) {
                val pskStored = initial?.psk?.isNotBlank() == true
                Field(psk.value, Res.string.ikev2_psk, isPassword = true,
                    supporting = if (pskStored) stringResource(Res.string.ikev2_secret_stored) else null,
                ) { psk.value = it }
            }
            if (needsCert) {
                // These strings are resolved here because stringResource can only be called during
                // composition, not inside the launched coroutine.
                val notCert = stringResource(Res.string.cert_error_not_credential)
                val installFailed = stringResource(Res.string.cert_error_install_failed)
                CertSourceRow(
                    label = stringResource(Res.string.ikev2_user_cert),
                    currentLabel = userCertAlias.value,
                    noneLabel = stringResource(Res.string.ikev2_client_cert_pick),
                    hint = stringResource(Res.string.cert_keychain_hint),
                    error = certError.value,
                    onPick = Ikev2CertBridge.pickClientCertAlias?.let { pick ->
                        { scope.launch {
                            // A null alias, where nothing was picked, leaves both the alias and
                            // any earlier error unchanged.
                            val alias = pick()
                            if (alias != null) {
                                certError.value = null
                                userCertAlias.value = alias
                            }
                        } }
                    },
                    onInstall = CertImport.installToKeyChain?.let { installer ->
                        { scope.launch {
                            // A null result means the user cancelled; the early return below then
                            // leaves certError as it was instead of clearing it.
                            val f = CertImport.importCredential(platform)
                            certError.value = when {
                                f == null -> return@launch // cancelled
                                f.unsupported -> notCert
                                f.bytes == null -> notCert
                                else -> {
                                    // The installer returns an alias on success, which is stored
                                    // and clears the error; null shows the install-failed message.
                                    val result = installer(f.bytes, f.password)
                                    if (result != null) { userCertAlias.value = result; null } else installFailed
                                }
                            }
                        } }
                    },
                    onClear = { userCertAlias.value = "" },
                )
            }

            // Custom CA: an imported file, or automatic when empty.
            val caNotCert = stringResource(Res.string.cert_error_not_certificate)
            // The CA row has no onPick: a CA can only be imported from a file or cleared, and an
            // empty PEM means automatic.
            CertSourceRow(
                label = stringResource(Res.string.ikev2_ca),
                currentLabel = when {
                    // caCertLabel starts empty even when editing a profile that has a PEM, so a
                    // saved CA shows the generic imported text until a new file is imported.
                    caCertPem.value.isBlank() -> null
                    caCertLabel.value.isNotBlank() -> caCertLabel.value
                    else -> stringResource(Res.string.ikev2_ca_imported)
                },
                noneLabel = stringResource(Res.string.ikev2_ca_auto),
                // Shown when the platform can't install a CA certificate directly.
                hint = CertImport.canInstallCaCert?.takeIf { !it() }
                    ?.let { stringResource(Res.string.cert_ca_file_only) },
                error = caError.value,
                onInstall = {
                    scope.launch {
                        // Same cancel, unsupported and missing-bytes handling as the client
                        // credential import, but the certificate is kept as PEM text rather than
                        // installed.
                        val f = CertImport.importCaCertificate(platform)
                        caError.value = when {
                            f == null -> return@launch // cancelled
                            f.unsupported -> caNotCert
                            f.bytes == null -> caNotCert
                            else -> {
                                // Only the PEM goes into the saved profile; the label is for
                                // display only.
                                caCertPem.value = CertResult.bytesToPem(f.bytes)
                                caCertLabel.value = f.label
                                null
                            }
                        }
                    }
                },
                onClear = { caCertPem.value = ""; caCertLabel.value = ""; caError.value = null },
            )

            // The profile name is not part of the validity check, so it may be saved blank.
            Field(name.value, Res.string.ikev2_profile_name) { name.value = it }

            TextButton(onClick = { advancedOpen.value = !advancedOpen.value }) {
                // The button label switches between the show-advanced prompt and the section title
                // as the section opens and closes.
                val stringRes = if (advancedOpen.value) Res.string.ikev2_advanced_title else Res.string.ikev2_show_advanced
                Text(stringResource(stringRes))
            }

            // Values in this section are saved even while it is collapsed, so previously entered
            // identities and proposals survive when it is hidden.
            AnimatedVisibility(advancedOpen.value) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Field(remoteId.value, Res.string.ikev2_server_identity, placeholder = "vpn.example.com",
                        supporting = stringResource(Res.string.ikev2_server_identity_hint)) { remoteId.value = it }
                    Field(localId.value, Res.string.ikev2_client_identity,
                        supporting = stringResource(Res.string.ikev2_client_identity_hint)) { localId.value = it }
                    if (!advancedIkeSupported) {
                        Hint(stringResource(Res.string.ikev2_advanced_scope), error = false)
                    }

                    // numeric = true strips every non-digit character, so the text can be empty
                    // but never holds a sign or a separator.
                    Field(mtu.value, Res.string.ikev2_mtu_label, numeric = true) { mtu.value = it }

                    SectionLabel(stringResource(Res.string.ikev2_algorithms))
                    Hint(stringResource(Res.string.ikev2_algorithms_intro), error = false)
                    Field(ikeProposal.value, Res.string.ikev2_ike_algorithms, placeholder = "aes256-sha256-modp2048") {
                        ikeProposal.value = it
                    }
                    // The field stays editable while it shows this error; the same flag keeps Save
                    // disabled.
                    if (ikeProposalBad) {
                        Hint(stringResource(Res.string.ikev2_proposal_invalid), error = true)
                    }
                    Field(espProposal.value, Res.string.ikev2_esp_algorithms, placeholder = "aes256-sha256") {
                        espProposal.value = it
                    }
                    if (espProposalBad) {
                        Hint(stringResource(Res.string.ikev2_proposal_invalid), error = true)
                    }
                    Hint(stringResource(Res.string.ikev2_platform_note), error = false)
                }
            }

            // The lambda is remembered per initial and onSave, yet it reads each state's value
            // only when clicked, so it always saves the current input.
            val onSaveClick = remember(initial, onSave) {
                {
                    // Typed text is sealed through Ikev2Profile; when the field is empty, the
                    // stored sealed password is reused, or an empty string for a new profile.
                    val sealed = if (password.value.isNotEmpty()) Ikev2Profile.sealPassword(password.value)
                        else initial?.password.orEmpty()
                    val sealedPsk = if (psk.value.isNotEmpty()) Ikev2Profile.sealPsk(psk.value)
                        else initial?.psk.orEmpty()
                    // Both secrets are saved whatever method is selected. Server, identities,
                    // username and proposals are trimmed, while name, PEM and alias are kept as
                    // entered. MTU examples: "9000" gives 1500, "1000" gives 1280, and "" gives
                    // the default 1400.
                    onSave(name.value, Ikev2Profile(
                        server = server.value.trim(), remoteId = remoteId.value.trim(),
                        localId = localId.value.trim(), authType = authType.value,
                        username = username.value.trim(), password = sealed, psk = sealedPsk,
                        caCertPem = caCertPem.value, userCertAlias = userCertAlias.value,
                        ikeProposal = ikeProposal.value.trim(),
                        espProposal = espProposal.value.trim(),
                        mtu = mtu.value.toIntOrNull()?.coerceIn(1280, 1500) ?: 1400))
                }
            }
            // The button is enabled only while valid holds, so the save lambda never runs with a
            // blank server or a flagged proposal.
            Button(onClick = onSaveClick, enabled = valid, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.ikev2_save))
            }
        }
    }
}

/**
 * A small caption in the error colour when error is true, otherwise in the muted onSurfaceVariant
 * colour.
 */
@Composable
private fun Hint(text: String, error: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A bold caption in the primary colour with a little top padding, used to head a group of fields.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * The label takes all remaining width through weight(1f), so the switch always sits at the end of
 * the row.
 */
@Composable
private fun SwitchRow(label: StringResource, checked: Boolean, onCheckedChange: ((Boolean) -> Unit)) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(label),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A single-line, full-width text field with a resource label; placeholder and supporting text are
 * drawn only when they are non-null.
 */
@Composable
private fun Field(
    value: String,
    label: StringResource,
    placeholder: String? = null,
    numeric: Boolean = false,
    isPassword: Boolean = false,
    supporting: String? = null,
    onChange: ((String) -> Unit),
) {
    // The password transformation only masks what is drawn; value and onChange still carry the
    // plain text.
    val visual = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
    // Rebuilt whenever onChange or numeric changes, so input is never sent to an outdated
    // callback. With numeric on, typing "14a0" passes "140".
    val onValueChange = remember<(String) -> Unit>(onChange, numeric) { {
        onChange(if (numeric) it.filter(Char::isDigit) else it)
    } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = supporting?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = visual,
        modifier = Modifier.fillMaxWidth(),
    )
}
