package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.ui.platform.Platform

// Reads the current crypto acceleration backend from the platform.
internal fun liveCryptoAcceleration(platform: Platform): String = platform.cryptoAcceleration()
