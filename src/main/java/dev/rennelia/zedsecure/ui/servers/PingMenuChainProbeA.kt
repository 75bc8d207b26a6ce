/*
 * Adapts a repository into a plain function from profile to chain probe config. It delegates every
 * call without caching.
 */
package dev.rennelia.zedsecure.ui.servers

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.VpnProfile

/** Bound reference to [ConfigRepository.chainProbeConfig]. */
internal class PingMenuChainProbeA(private val repository: ConfigRepository) :
    (VpnProfile) -> String {
    override fun invoke(p1: VpnProfile): String = repository.chainProbeConfig(p1)
}
