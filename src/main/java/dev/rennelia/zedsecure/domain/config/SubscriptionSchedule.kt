/*
 * Decides when each subscription should auto-refresh and how often the update tick must run. These
 * are pure functions of the subscription, the global hour setting and the current time.
 */
package dev.rennelia.zedsecure.domain.config

/**
 * Pure scheduling for subscription auto-update. The global update interval is a *maximum/default*
 * period; a subscription's own [Subscription.updateIntervalHours] is capped to it ([intervalHours]),
 * and the result is kept within 1..168 hours. The tick period is the most-frequent effective
 * interval of the enabled subscriptions ([periodHours]).
 *
 * A subscription counts as [isDue] slightly early, by [EARLY_SLACK_MS].
 */
object SubscriptionSchedule {
    private const val EARLY_SLACK_MS = 10 * 60 * 1000L

    /**
     * For example, own 48 with global 24 gives 24, and own null with global 0 gives 1.
     */
    fun intervalHours(sub: Subscription, globalHours: Int): Int =
        minOf(sub.updateIntervalHours ?: globalHours, globalHours).coerceIn(1, 168)

    fun isDue(sub: Subscription, globalHours: Int, nowMs: Long): Boolean {
        if (!sub.enabled || sub.url.isBlank()) return false
        // A subscription that has never been updated is due at once.
        if (sub.lastUpdated <= 0L) return true
        val intervalMs = intervalHours(sub, globalHours) * 3_600_000L
        // With a 24-hour interval, a subscription is due once 23 h 50 min have passed since
        // lastUpdated.
        return nowMs - sub.lastUpdated >= intervalMs - EARLY_SLACK_MS
    }

    /**
     * With no enabled subscriptions, the clamped global value is used.
     */
    fun periodHours(subscriptions: List<Subscription>, globalHours: Int): Int =
        subscriptions.filter { it.enabled }.minOfOrNull { intervalHours(it, globalHours) }
            ?: globalHours.coerceIn(1, 168)
}
