package dev.rennelia.zedsecure.domain.model

/** The notification's style. */
enum class NotifStyle { System, Bento }
