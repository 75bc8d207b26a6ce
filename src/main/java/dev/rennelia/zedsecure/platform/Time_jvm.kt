/*
 * Gives the JVM's wall-clock time in milliseconds since the Unix epoch.
 */
package dev.rennelia.zedsecure.platform

fun currentTimeMillis(): Long = System.currentTimeMillis()
