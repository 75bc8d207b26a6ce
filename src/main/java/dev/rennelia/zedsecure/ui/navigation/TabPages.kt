/*
 * Builds two tab screens as composables: the subscriptions panel inside the shared settings page
 * scaffold, and a settings-style header stacked above the log panel. Each applies the caller's
 * content padding itself, either through the scaffold or directly on the column.
 */
package dev.rennelia.zedsecure.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.logs_title
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.ui.home.LogPanel
import dev.rennelia.zedsecure.ui.servers.SubscriptionsPanel
import dev.rennelia.zedsecure.ui.settings.SettingsArts
import dev.rennelia.zedsecure.ui.settings.SettingsHeader
import dev.rennelia.zedsecure.ui.settings.SettingsPageScaffold
import org.jetbrains.compose.resources.stringResource

/** Subscriptions tab: the subscriptions panel inside the shared settings page scaffold. */
@Composable
fun SubscriptionsTabPage(
    repository: ConfigRepository,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    // Only the scaffold receives contentPadding; the panel is its content and gets just its own
    // modifier.
    SettingsPageScaffold(
        title = stringResource(Res.string.subs_title),
        contentPadding = contentPadding,
        modifier = modifier,
        art = SettingsArts.update,
    ) {
        // onProbe is a remembered empty lambda, so probing does nothing here and the same instance
        // survives recomposition.
        SubscriptionsPanel(
            repository,
            onProbe = remember { {} },
            false,
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
    }
}

/** Logs tab: a header followed by the log panel filling the remaining height. */
@Composable
fun LogsTabPage(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize comes before padding, so the column fills the whole area and then insets its
    // children by the caller's padding.
    Column(modifier.fillMaxSize().padding(contentPadding)) {
        Spacer(Modifier.height(8.dp))
        SettingsHeader(
            title = stringResource(Res.string.logs_title),
            art = SettingsArts.ssh,
            scroll = rememberScrollState(),
        )
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the panel all the height left after both spacers and the header; its 12
        // dp bottom padding sits inside that share.
        LogPanel(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            true,
            false,
        )
    }
}
