/*
 * A subscription: a URL whose body lists servers. The repository fills the usage and info fields
 * from the response headers (subscription-userinfo, profile-title, support-url,
 * profile-web-page-url) on each update; preset rewrites every link it brings.
 */
package dev.rennelia.zedsecure.domain.config

import kotlinx.serialization.Serializable

/** A server subscription and what its last update reported. */
@Serializable
data class Subscription(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean = true,
    /** Time of the last successful update (ms); 0 or less means never. */
    val lastUpdated: Long = 0,
    /** Own update interval; null follows the global setting. */
    val updateIntervalHours: Int? = null,
    val serverCount: Int = 0,
    /** Bytes used (upload + download) and the quota, from subscription-userinfo. */
    val used: Long? = null,
    val total: Long? = null,
    /** Expiry time (ms), from subscription-userinfo. */
    val expireAt: Long? = null,
    val title: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val preset: SubscriptionPreset = SubscriptionPreset(),
)
