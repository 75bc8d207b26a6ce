package dev.rennelia.zedsecure.data.net

/** One throughput sample in Mbps. */
data class SpeedSample(val mbps: Double)
