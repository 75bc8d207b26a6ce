package dev.rennelia.zedsecure.ui.speedtest

/**
 * Five sizes in ascending order, from 100,000 up to 100,000,000.
 */
private val STEP_SIZES = listOf(100_000L, 1_000_000L, 10_000_000L, 25_000_000L, 100_000_000L)
