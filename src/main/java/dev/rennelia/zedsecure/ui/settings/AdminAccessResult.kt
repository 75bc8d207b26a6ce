/*
 * Wraps setting the remembered admin-access flag, returning its Result.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.ui.platform.AdminAccess

internal fun adminAccessResult(access: AdminAccess, on: Boolean): Result<Unit> =
    access.setRemembered(on)
