/*
 * Single-method callback that takes a socket descriptor and reports success; usable as a lambda.
 */
package dev.rennelia.zedsecure.scan

/** Protects the socket with the given file descriptor; returns whether it succeeded. */
fun interface ScanProtector {
    fun protect(fd: Int): Boolean
}
