package dev.rennelia.zedsecure.domain.model

/** What a notification chip shows. */
enum class NotifChip { Speed, ConfigName, Duration, Total, None }
