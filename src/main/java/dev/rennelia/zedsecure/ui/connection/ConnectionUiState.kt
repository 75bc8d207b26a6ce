/*
 * One snapshot of the connection as the home screens draw it: the tunnel state and its error, the
 * session timer, traffic rates and totals, the active server, the local proxy address and the
 * network facts. HomeViewModel publishes it.
 */
package dev.rennelia.zedsecure.ui.connection

import androidx.compose.runtime.Immutable
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.domain.config.VpnProfile

/** What the home screen shows about the connection at one moment. */
@Immutable
data class ConnectionUiState(
    val state: ConnectionState = ConnectionState.Idle,
    /** The last failure's message while [state] is Error. */
    val error: String? = null,
    /** Counts celebrations (a new connection); a change plays the burst once. */
    val burst: Int = 0,
    /** Seconds since the tunnel came up; 0 when not connected. */
    val elapsedSeconds: Int = 0,
    val net: NetworkInfo = NetworkInfo(),
    /** A short note under the status line (for example the reason a connect was refused). */
    val statusNote: String? = null,
    /** The active server, if any. */
    val server: VpnProfile? = null,
    /** host:port of the local proxy while connected. */
    val localProxyAddress: String? = null,
    val downloadBps: Long = 0,
    val uploadBps: Long = 0,
    val totalDownload: Long = 0,
    val totalUpload: Long = 0,
    /** The country the user appears to come from while disconnected, when known. */
    val shownOriginCountry: String? = null,
    /** The status title the hero shows. */
    val title: String = "",
)
