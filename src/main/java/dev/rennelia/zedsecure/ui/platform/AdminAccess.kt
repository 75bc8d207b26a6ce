/*
 * Whether the app may ask for administrator rights on its own. On the desktop those rights belong
 * to the operating system: this plain stand-in only remembers the user's choice for the session and
 * never elevates anything.
 */
package dev.rennelia.zedsecure.ui.platform

/** The remembered "allow admin access" choice. */
class AdminAccess {
    /** Whether the user allowed asking for admin rights. */
    var remembered: Boolean = false
        private set

    /** Stores the choice; the desktop never refuses it. */
    fun setRemembered(on: Boolean): Result<Unit> {
        remembered = on
        return Result.success(Unit)
    }
}
