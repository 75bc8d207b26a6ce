package dev.rennelia.zedsecure.data.net

// Payload budget for a speed test, in megabytes.
internal fun getSpeedTestBudgetMb(): Int = 150
