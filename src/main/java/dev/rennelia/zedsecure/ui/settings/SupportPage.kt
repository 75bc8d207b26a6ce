/*
 * The support page: an intro card with a heart, then the project's source link with a copy button
 * (the way to support the app is to share it). The intro row and the copy icon are the two fixed
 * composable blocks of this page.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.about_source_app
import dev.rennelia.zedsecure.shared.resources.action_copy
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.shared.resources.ic_content_paste
import dev.rennelia.zedsecure.shared.resources.ic_favorite
import dev.rennelia.zedsecure.shared.resources.support_intro
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** The support page. */
@Composable
fun SupportPage(contentPadding: PaddingValues, modifier: Modifier) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    SettingsPageScaffold(title = "Support", contentPadding = contentPadding, modifier = modifier, art = SettingsArts.support) {
        SettingsSegment {
            // Pads 16dp on every side and puts 14dp between the icon and the text. Centring vertically
            // lines the 28dp icon up with the middle of the text, even when the text wraps onto several
            // lines.
            Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_favorite),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                Text(
                    text = stringResource(Res.string.support_intro),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        SettingsGroup(title = stringResource(Res.string.about_source_app)) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(APP_SOURCE_URL, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                IconButton(onClick = {
                    platform.copyToClipboard(APP_SOURCE_URL)
                    scope.launch { platform.toast(getString(Res.string.copied)) }
                }) {
                    // Unlike the favourite icon, this one gets the action_copy string as its content
                    // description, so assistive services announce it. With no size modifier, Icon's default size
                    // applies.
                    Icon(
                        painter = painterResource(Res.drawable.ic_content_paste),
                        contentDescription = stringResource(Res.string.action_copy),
                    )
                }
            }
        }
    }
}
