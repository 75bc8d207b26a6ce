/*
 * The phases of a speed test; Idle is the state before the first run.
 */
package dev.rennelia.zedsecure.data.net

/** Phase of a speed test. */
enum class SpeedTestPhase { Idle, Ping, Download, Upload, Done, Stopped, Error }
