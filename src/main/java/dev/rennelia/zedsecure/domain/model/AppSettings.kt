/*
 * Every user setting of the app in one serializable value. The settings store keeps it as JSON in
 * the data folder and hands out copies; screens change it by passing a transform to the store's
 * update. Every field has a default, so a file written by an older version (or a backup missing
 * keys) still reads, and unknown keys are ignored.
 */
package dev.rennelia.zedsecure.domain.model

import kotlinx.serialization.Serializable

/** The app's settings. */
@Serializable
data class AppSettings(
    // Look.
    val themeMode: ThemeMode = ThemeMode.System,
    val theme: AppTheme = AppTheme.ZedGlass,
    val appDesign: AppDesign = AppDesign.Bento,
    val colorStyle: ColorStyle = ColorStyle.ZedSecure,
    val colorContrast: ColorContrast = ColorContrast.Standard,
    /** Index into the accent presets. */
    val accentColor: Int = 0,
    val dynamicColor: Boolean = false,
    val amoled: Boolean = false,
    val animationsEnabled: Boolean = true,
    /** ARGB of the upload/download traffic colours; null keeps the scheme's colour. */
    val customUploadColor: Long? = null,
    val customDownloadColor: Long? = null,
    /** Visible nav tabs, in [NavTabs.encode] form. */
    val navTabs: String = NavTabs.encode(NavTabs.DEFAULT),
    val navBarStyle: NavBarStyle = NavBarStyle.FloatingPill,
    val swipeNavigation: Boolean = true,
    val bento: BentoPrefs = BentoPrefs(),
    val glass: GlassPrefs = GlassPrefs(),
    val language: String = "en",
    val fontScale: Float = 1f,
    val uiFont: UiFont = UiFont.Auto,
    val uiScale: Float = UiScale.DEFAULT,
    val showLocationInfo: Boolean = true,
    val showConnectionInfo: Boolean = true,
    /** Country codes auto-select never picks. */
    val autoSelectExcludedCountries: List<String> = emptyList(),
    /** The first-start region step and tour have run; [region] is the country code picked there. */
    val onboardingDone: Boolean = false,
    val region: String = "",
    /** The map's chosen origin (country code and label); blank uses the detected one. */
    val mapOriginCode: String = "",
    val mapOriginLabel: String = "",

    // Routing and core.
    val routingMode: RoutingMode = RoutingMode.Global,
    val blockAds: Boolean = false,
    /** The user's routing rules, in match order. */
    val rulesets: List<RulesetItem> = emptyList(),
    /** Where the geoip/geosite files come from: a known source name or a URL folder. */
    val geoFilesSource: String = "Loyalsoldier",
    val logLevel: LogLevel = LogLevel.Warning,
    val hevLogLevel: HevLogLevel = HevLogLevel.Warn,
    /** DNS used through the tunnel, and for direct traffic. */
    val remoteDns: String = "1.1.1.1",
    val directDns: String = "8.8.8.8",
    val outboundDomainResolve: OutboundDomainResolve = OutboundDomainResolve.DoNotResolve,
    val sniffing: Boolean = true,

    // Subscriptions and tests.
    val autoUpdateSubscriptions: Boolean = true,
    val subscriptionUpdateIntervalHours: Int = 24,
    val autoTestAfterUpdate: Boolean = false,
    val autoRemoveInvalidAfterTest: Boolean = false,
    val autoSortAfterTest: Boolean = false,
    val realPingConcurrency: Int = 8,
    val delayTestUrl: String = "https://www.gstatic.com/generate_204",
    val detectServerLocation: Boolean = false,
)
