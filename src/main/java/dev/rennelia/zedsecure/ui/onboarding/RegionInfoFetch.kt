package dev.rennelia.zedsecure.ui.onboarding

import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.data.net.NetworkInfoRepository

/** Best-effort network info lookup for onboarding; null on any failure. */
private suspend fun fetchRegionInfo(): NetworkInfo? = runCatching { NetworkInfoRepository().fetchInfo(fast = true) }.getOrNull()
