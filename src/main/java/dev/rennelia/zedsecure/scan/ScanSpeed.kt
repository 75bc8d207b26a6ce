/*
 * Four fixed presets whose rate values rise from 300 to 20,000.
 */
package dev.rennelia.zedsecure.scan

/**
 * Scan speed presets; [rate] is the probe rate.
 */
enum class ScanSpeed(val rate: Int) {
    Gentle(300), Normal(1500), Fast(5_000), Max(20_000),
}
