/*
 * Gathers the thirteen localized strings used to label DNS scan results into one holder of plain
 * String values. current() reads each string from the compose resources and passes it to the
 * constructor, so code that receives the holder can build result text without calling
 * stringResource itself. Each property maps to exactly one dnsscan_m_ resource, and the
 * constructor takes them by name in that same order.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_answered_by
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_burst
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_e2e_fail
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_e2e_ok
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_filtered
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_injected
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_loss
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_name
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_no_tunnel
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_proxy
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_tcp_only
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_truncates
import dev.rennelia.zedsecure.shared.resources.dnsscan_m_tunnel
import org.jetbrains.compose.resources.stringResource

// Localized labels for DNS scan results, resolved together from string resources.
internal class ResultLabels(
    val loss: String,
    val tunnel: String,
    val noTunnel: String,
    val name: String,
    val truncates: String,
    val burst: String,
    val filtered: String,
    val answeredBy: String,
    val proxy: String,
    val injected: String,
    val tcpOnly: String,
    val e2eOk: String,
    val e2eFail: String,
) {
    /**
     * The companion gives callers a single entry point, ResultLabels.current(), instead of
     * thirteen separate resource lookups.
     */
    companion object {
        /**
         * This function must be called from composable code because stringResource is composable.
         * Each call builds a new instance whose values come from the resources at the time of that
         * composition. The strings are not cached between calls.
         */
        @Composable
        fun current() = ResultLabels(
            loss = stringResource(Res.string.dnsscan_m_loss),
            tunnel = stringResource(Res.string.dnsscan_m_tunnel),
            noTunnel = stringResource(Res.string.dnsscan_m_no_tunnel),
            name = stringResource(Res.string.dnsscan_m_name),
            truncates = stringResource(Res.string.dnsscan_m_truncates),
            burst = stringResource(Res.string.dnsscan_m_burst),
            filtered = stringResource(Res.string.dnsscan_m_filtered),
            answeredBy = stringResource(Res.string.dnsscan_m_answered_by),
            proxy = stringResource(Res.string.dnsscan_m_proxy),
            injected = stringResource(Res.string.dnsscan_m_injected),
            tcpOnly = stringResource(Res.string.dnsscan_m_tcp_only),
            e2eOk = stringResource(Res.string.dnsscan_m_e2e_ok),
            e2eFail = stringResource(Res.string.dnsscan_m_e2e_fail),
        )
    }
}
