/*
 * The one failure type of WARP registration; its message is shown to the user.
 */
package dev.rennelia.zedsecure.data.net

/** WARP registration failed for the reason in [message]. */
class WarpRegistrationException(message: String) : Exception(message)
