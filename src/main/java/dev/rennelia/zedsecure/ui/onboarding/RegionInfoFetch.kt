package dev.rennelia.zedsecure.ui.onboarding

import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.data.net.NetworkInfoRepository

/** Best-effort network info lookup for onboarding; null on any failure. */
internal suspend fun fetchRegionInfo(): NetworkInfo? = runCatching { NetworkInfoRepository().fetchInfo(fast = true) }.getOrNull()
