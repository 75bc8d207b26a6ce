package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable

/** A server choice: id, display name, detail line, optional country and ping. */
@Immutable
data class BentoServerPick(
    val id: String,
    val name: String,
    val detail: String,
    val country: String?,
    val pingMs: Int?,
)
