/*
 * Lets the repository's chain probe lookup be passed as a (VpnProfile) -> String value. It
 * delegates each call directly.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile

/** Bound reference to [ConfigRepository.chainProbeConfig]. */
internal class PingMenuChainProbeB(private val repository: ConfigRepository) :
    (VpnProfile) -> String {
    override fun invoke(p1: VpnProfile): String = repository.chainProbeConfig(p1)
}
