/*
 * Runs a geo file fetch, then updates three banner flags from the outcome. The caller's Compose
 * state then shows the result of that attempt.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.assets.GeoAutoFetch
import dev.rennelia.zedsecure.domain.model.AppSettings

// Fetches the geo files now via [GeoAutoFetch.fetchNow], then
// writes the post-fetch presence, the failure flag and the
// cleared busy flag back into the banner state.
internal suspend fun geoFilesBannerRefresh(
    geo: GeoAssets,
    settings: AppSettings,
    presentState: androidx.compose.runtime.MutableState<Boolean>,
    failedState: androidx.compose.runtime.MutableState<Boolean>,
    busyState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val ok = GeoAutoFetch.fetchNow(geo, settings)
    // Presence is queried from geo again after the fetch instead of being inferred from ok, so a
    // failed fetch can still leave the files shown as present.
    presentState.value = geo.allPresent()
    failedState.value = !ok
    // Busy is cleared last, once the other two flags already hold the new result.
    busyState.value = false
}
