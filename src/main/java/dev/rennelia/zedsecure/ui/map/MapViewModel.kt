/*
 * State holder of the map tab: the world map's countries (loaded once, off the main thread), the
 * public-IP lookup the markers come from, and the fuller IP details shown on the details page.
 * Each lookup sets its loading flag while it runs; a plain refresh leaves a running lookup alone,
 * a forced one restarts it. A lookup that throws keeps the last result and only ends the loading.
 */
package dev.rennelia.zedsecure.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.rennelia.zedsecure.data.map.WorldMap
import dev.rennelia.zedsecure.data.net.IpDetails
import dev.rennelia.zedsecure.data.net.IpDetailsRepository
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.data.net.NetworkInfoRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Countries, public-IP info and IP details for [MapScreen]. */
class MapViewModel : ViewModel() {
    private val _countries = MutableStateFlow<List<WorldMap.Country>>(emptyList())
    /** Land shapes of the world map; empty until loaded. */
    val countries: StateFlow<List<WorldMap.Country>> = _countries.asStateFlow()

    private val _info = MutableStateFlow(NetworkInfo())
    /** The last public-IP lookup (origin or exit, see [NetworkInfo.underVpn]). */
    val info: StateFlow<NetworkInfo> = _info.asStateFlow()

    private val _details = MutableStateFlow(IpDetails())
    /** The last IP details lookup. */
    val details: StateFlow<IpDetails> = _details.asStateFlow()

    /** Custom IP lookup endpoint, or null for the default. */
    private var ipApiUrl: String? = null
    private var infoJob: Job? = null
    private var detailsJob: Job? = null

    init {
        viewModelScope.launch {
            _countries.value = withContext(Dispatchers.Default) { WorldMap.countries }
        }
    }

    /** Uses [url] for later lookups; null goes back to the default endpoint. */
    fun setPreferredIpApiUrl(url: String?) {
        ipApiUrl = url
    }

    /** Looks the public IP up again, unless one lookup is running and [force] is false. */
    fun refresh(force: Boolean = false) {
        if (!force && infoJob?.isActive == true) return
        infoJob?.cancel()
        _info.update { it.copy(loading = true) }
        infoJob = viewModelScope.launch {
            val next = runCatching {
                withContext(Dispatchers.IO) { NetworkInfoRepository(ipApiUrl).fetchInfo() }
            }.getOrNull()
            // A forced refresh cancels this lookup; its outcome must not overwrite the new one.
            ensureActive()
            _info.value = next?.copy(loading = false) ?: _info.value.copy(loading = false)
        }
    }

    /** Loads the IP details again, unless a load is running and [force] is false. */
    fun loadDetails(force: Boolean = false) {
        if (!force && detailsJob?.isActive == true) return
        detailsJob?.cancel()
        _details.update { it.copy(loading = true) }
        detailsJob = viewModelScope.launch {
            val next = runCatching {
                withContext(Dispatchers.IO) { IpDetailsRepository().fetch() }
            }.getOrNull()
            ensureActive()
            // No answer at all marks the kept details as partial, which the page shows as failed.
            _details.value = next?.copy(loading = false) ?: _details.value.copy(loading = false, partial = true)
        }
    }
}
