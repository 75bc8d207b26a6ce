/*
 * Renders the server, IP and network rows of the speed test meta card from one SpeedMeta, skipping
 * the IP and network rows when they have no data.
 */
package dev.rennelia.zedsecure.ui.speedtest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import dev.rennelia.zedsecure.data.net.SpeedMeta
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.map_ip
import dev.rennelia.zedsecure.shared.resources.map_network
import dev.rennelia.zedsecure.shared.resources.speedtest_server
import org.jetbrains.compose.resources.stringResource

// This file is one excerpt of the BentoSpeedTest file. It holds the body of the
// meta card's network details, which builds the server, IP and network rows.
// Members used here but declared elsewhere in the file:
//   @Composable private fun MetaRow(caption: String, value: String)
@Composable
private fun ColumnScope.MetaCardBody(meta: SpeedMeta) {
    // The server row always appears, and a dash stands in when colo and city are both null.
    MetaRow(
        stringResource(Res.string.speedtest_server),
        listOfNotNull(meta.colo, meta.coloCity).joinToString(" · ").ifBlank { "—" },
    )
    // The IP row is left out when clientIp is null.
    meta.clientIp?.let { MetaRow(stringResource(Res.string.map_ip), it) }
    // An asn of 13335 becomes "AS13335".
    val asn = meta.asn?.let { "AS$it" }
    // The row is skipped only when the joined text is blank.
    listOfNotNull(meta.network, asn).joinToString(" · ")
        .takeIf { it.isNotBlank() }
        ?.let { MetaRow(stringResource(Res.string.map_network), it) }
}
