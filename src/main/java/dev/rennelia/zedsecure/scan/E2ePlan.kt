package dev.rennelia.zedsecure.scan

import dev.rennelia.zedsecure.domain.config.VpnProfile

/** Bundled [TunnelTester] plus the options the scanner hands it. */
data class E2ePlan(
    val tester: TunnelTester,
    val profile: VpnProfile,
    val full: Boolean,
    val url: String,
    val timeoutMs: Int,
    val concurrency: Int,
    val minScore: Int,
    val auto: Boolean,
)
