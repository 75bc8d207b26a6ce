/*
 * The store of servers and subscriptions. Profiles, subscriptions and the active profile id live
 * in StateFlows and in three JSON files in the data folder (a constructor argument, so tests and
 * tries use their own folder): profiles.json, subscriptions.json and state.json (active id, the
 * scanner's checkpoint and extras). Every change goes through one lock and is written through;
 * ping results are written by a short-delayed save (flushProfiles writes at once), because a test
 * run stores hundreds of them.
 *
 * Subscriptions update over HTTP: the body (base64 or plain lines) gives the links, the preset
 * rewrites each, and the headers subscription-userinfo, profile-title, support-url and
 * profile-web-page-url fill the subscription's usage and info. An update keeps the id (and so the
 * ping and active state) of every server whose link did not change. Imports take pasted text
 * (links, base64 blocks, subscription URLs, an OpenVPN profile), ZIP archive entries and .ovpn
 * files. The vault seals chosen profiles into password-locked .zsx files (crypto.Zsx).
 */
package dev.rennelia.zedsecure.data.config

import dev.rennelia.zedsecure.crypto.SecretSeal
import dev.rennelia.zedsecure.crypto.Zsx
import dev.rennelia.zedsecure.crypto.ZsxSealRequest
import dev.rennelia.zedsecure.data.net.PingService
import dev.rennelia.zedsecure.domain.config.ConfigParser
import dev.rennelia.zedsecure.domain.config.Ikev2Profile
import dev.rennelia.zedsecure.domain.config.ServerConfig
import dev.rennelia.zedsecure.domain.config.ShareLink
import dev.rennelia.zedsecure.domain.config.SingBoxLinks
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.domain.config.SubscriptionSchedule
import dev.rennelia.zedsecure.domain.config.VpnProfile
import dev.rennelia.zedsecure.platform.AppDirs
import dev.rennelia.zedsecure.platform.httpJson
import dev.rennelia.zedsecure.scan.ScanCheckpoint
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Servers, subscriptions and the active server, persisted in [dir]. */
class ConfigRepository(val dir: File = AppDirs.data) {

    /** What a paste import added. */
    data class PastedImport(val servers: Int, val subscriptions: Int)

    /** What an archive import added; [skipped] entries held nothing importable. */
    data class ArchiveImport(val servers: Int, val ovpn: Int, val skipped: Int)

    /** What a restore brought back. */
    data class RestoreResult(val servers: Int, val subscriptions: Int)

    @Serializable
    private data class State(
        val activeId: String? = null,
        val extras: Map<String, String> = emptyMap(),
        val checkpoint: ScanCheckpoint? = null,
        val walked: List<Long> = emptyList(),
    )

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val profilesFile = File(dir.apply { mkdirs() }, "profiles.json")
    private val subscriptionsFile = File(dir, "subscriptions.json")
    private val stateFile = File(dir, "state.json")
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pendingSave: Job? = null

    private val _profiles = MutableStateFlow(read(profilesFile, ListSerializer(VpnProfile.serializer())).orEmpty())
    private val _subscriptions = MutableStateFlow(read(subscriptionsFile, ListSerializer(Subscription.serializer())).orEmpty())
    private var state = read(stateFile, State.serializer()) ?: State()
    private val _activeId = MutableStateFlow(state.activeId)

    /** All servers, in list order. */
    val profiles: StateFlow<List<VpnProfile>> = _profiles.asStateFlow()

    /** All subscriptions, in list order. */
    val subscriptions: StateFlow<List<Subscription>> = _subscriptions.asStateFlow()

    /** The selected server's id, or null. */
    val activeId: StateFlow<String?> = _activeId.asStateFlow()

    // ---- Profiles -------------------------------------------------------------------------

    /** Selects the server [id] (null clears the choice). */
    fun setActive(id: String?) = synchronized(lock) {
        _activeId.value = id?.takeIf { i -> _profiles.value.any { it.id == i } }
        saveState { it.copy(activeId = _activeId.value) }
    }

    /** The selected server, or null. */
    fun activeProfile(): VpnProfile? = _activeId.value?.let { id -> _profiles.value.firstOrNull { it.id == id } }

    fun renameProfile(id: String, name: String) = editProfiles { list -> list.map { if (it.id == id) it.copy(name = name) else it } }

    fun deleteProfile(id: String) {
        editProfiles { list -> list.filterNot { it.id == id } }
        if (_activeId.value == id) setActive(null)
    }

    /** Adds [config] as a hand-made server. */
    fun addServer(config: ServerConfig): VpnProfile = addLink(ShareLink.build(config))!!

    /** Adds the server of [link], or returns null when it is not a server link. */
    fun addLink(link: String): VpnProfile? {
        val p = profileOf(link, null) ?: return null
        editProfiles { it + p }
        return p
    }

    /** Adds an IKEv2 server. */
    fun addIkev2(name: String, profile: Ikev2Profile): VpnProfile {
        val p = VpnProfile(id = newId(), name = name.ifBlank { profile.server }, address = profile.server, port = 500, ikev2 = profile)
        editProfiles { it + p }
        return p
    }

    /** Adds an OpenVPN profile from its text; the password is sealed. Fails when no `remote` line is found. */
    fun addOvpn(text: String, name: String, user: String?, pass: String?): Result<VpnProfile> = runCatching {
        val remote = text.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("remote ") || it.startsWith("remote\t") }
            ?: throw IllegalArgumentException("no remote in the OpenVPN profile")
        val parts = remote.split(Regex("\\s+"))
        val p = VpnProfile(
            id = newId(),
            name = name.ifBlank { parts[1] },
            address = parts[1],
            port = parts.getOrNull(2)?.toIntOrNull() ?: 1194,
            ovpn = text,
            ovpnUser = user?.takeIf { it.isNotEmpty() },
            ovpnPass = pass?.takeIf { it.isNotEmpty() }?.let { SecretSeal.seal(it, "ovpn-password") },
        )
        editProfiles { it + p }
        p
    }

    /**
     * Makes [id] use the resolvers [endpoints] (the scanner's alive ones) as its DNS; returns the
     * updated server, or null when it is gone or no resolver was given.
     */
    fun useResolvers(id: String, endpoints: List<String>): VpnProfile? {
        if (endpoints.isEmpty()) return null
        var saved: VpnProfile? = null
        editProfiles { list -> list.map { if (it.id == id) it.copy(resolvers = endpoints.distinct()).also { p -> saved = p } else it } }
        return saved
    }

    /** Puts the servers in the order of [ids]; servers not named keep their places. */
    fun reorder(ids: List<String>) = editProfiles { list ->
        val byId = list.associateBy { it.id }
        val wanted = ids.mapNotNull { byId[it] }.iterator()
        val named = ids.toSet()
        list.map { if (it.id in named && wanted.hasNext()) wanted.next() else it }
    }

    /** Clears the TCP results of [ids], and the URL results too when [clearUrl]. */
    fun clearPings(ids: List<String>, clearUrl: Boolean) {
        val set = ids.toSet()
        setProfilesLater { list ->
            list.map { if (it.id in set) it.copy(lastPingMs = null, urlPingMs = if (clearUrl) null else it.urlPingMs) else it }
        }
    }

    /**
     * Stores a test result for [id] ([ping] ms, -1 = failed) and, when given, its [country];
     * [url] stores it as the URL test result instead.
     */
    fun setPing(id: String, ping: Int, country: String?, url: Boolean = false) = setProfilesLater { list ->
        list.map { p ->
            if (p.id != id) p
            else (if (url) p.copy(urlPingMs = ping) else p.copy(lastPingMs = ping))
                .let { if (country != null) it.copy(countryCode = country) else it }
        }
    }

    /** Writes the profiles now. */
    fun flushProfiles() = synchronized(lock) {
        pendingSave?.cancel()
        pendingSave = null
        write(profilesFile, ListSerializer(VpnProfile.serializer()), _profiles.value)
    }

    private fun isInvalid(p: VpnProfile) = (p.lastPingMs ?: 1) <= 0

    /** Number of servers whose last test failed. */
    fun invalidCount(): Int = _profiles.value.count(::isInvalid)

    /** Removes the servers whose last test failed; returns how many. */
    fun removeInvalid(): Int {
        var removed = 0
        editProfiles { list -> list.filterNot(::isInvalid).also { removed = list.size - it.size } }
        if (_profiles.value.none { it.id == _activeId.value }) setActive(null)
        return removed
    }

    /** Sorts by the last test: fastest first, then untested, then failed. */
    fun sortByTestResults() = editProfiles { list ->
        list.sortedBy { p -> p.lastPingMs.let { if (it == null) Int.MAX_VALUE - 1 else if (it <= 0) Int.MAX_VALUE else it } }
    }

    /** The core config that probes [profile] on a free local port (see PingService). */
    fun chainProbeConfig(profile: VpnProfile): String = PingService.probeConfig(profile, PingService.freePort()).second

    // ---- Subscriptions --------------------------------------------------------------------

    /** Adds a subscription (not yet updated). */
    fun addSubscription(name: String, url: String): Subscription {
        val sub = Subscription(id = newId(), name = name.ifBlank { url.substringAfter("://").substringBefore('/') }, url = url.trim())
        editSubscriptions { it + sub }
        return sub
    }

    fun renameSubscription(id: String, name: String) = editSubscriptions { list -> list.map { if (it.id == id) it.copy(name = name) else it } }

    /** Removes a subscription and its servers. */
    fun deleteSubscription(id: String) {
        editSubscriptions { list -> list.filterNot { it.id == id } }
        editProfiles { list -> list.filterNot { it.subscriptionId == id } }
        if (_profiles.value.none { it.id == _activeId.value }) setActive(null)
    }

    fun setSubscriptionEnabled(id: String, enabled: Boolean) =
        editSubscriptions { list -> list.map { if (it.id == id) it.copy(enabled = enabled) else it } }

    /** Moves subscription [id] to the place of [targetId]. */
    fun moveSubscription(id: String, targetId: String) = editSubscriptions { list ->
        val moving = list.firstOrNull { it.id == id } ?: return@editSubscriptions list
        val rest = list.filterNot { it.id == id }.toMutableList()
        // The moved item takes the target's stored index, so a downward drag lands after the target.
        val at = list.indexOfFirst { it.id == targetId }.takeIf { it >= 0 } ?: return@editSubscriptions list
        rest.add(at, moving)
        rest
    }

    /** Fetches subscription [id] and replaces its servers; the result is the server count. */
    suspend fun updateSubscription(id: String): Result<Int> = runCatching {
        val sub = _subscriptions.value.firstOrNull { it.id == id } ?: throw IllegalArgumentException("no subscription $id")
        val response = httpJson("GET", sub.url, mapOf("User-Agent" to USER_AGENT, "Accept" to "*/*"), null)
        if (response.code !in 200..299) throw java.io.IOException("HTTP ${response.code} from the subscription")
        val links = ConfigParser.links(response.body).map { sub.preset.apply(it) }
        val fresh = links.mapNotNull { profileOf(it, sub.id) }
        if (fresh.isEmpty() && (links.isNotEmpty() || response.body.isNotBlank())) throw IllegalArgumentException("no servers in the subscription")
        val h = response.headers
        val info = h["subscription-userinfo"]?.let(::userInfoOf)
        synchronized(lock) {
            // Deleted while the fetch ran: nothing to store.
            if (_subscriptions.value.none { it.id == id }) throw IllegalStateException("subscription $id was removed")
            val old = _profiles.value.filter { it.subscriptionId == id }
            val keep = old.groupBy { it.link }.mapValues { it.value.toMutableList() }
            // Unchanged links keep their profile (id, pings, country, name edits), each one once.
            val merged = fresh.map { keep[it.link]?.removeFirstOrNull() ?: it }
            val before = _profiles.value
            val firstIndex = before.indexOfFirst { it.subscriptionId == id }.takeIf { it >= 0 } ?: before.size
            val others = before.filterNot { it.subscriptionId == id }
            val at = before.take(firstIndex).count { it.subscriptionId != id }
            setProfiles(others.take(at) + merged + others.drop(at))
            editSubscriptions { list ->
                list.map {
                    if (it.id != id) it else it.copy(
                        lastUpdated = System.currentTimeMillis(),
                        serverCount = merged.size,
                        used = info?.first ?: it.used,
                        total = info?.second ?: it.total,
                        expireAt = info?.third ?: it.expireAt,
                        title = h["profile-title"]?.let(::titleOf) ?: it.title,
                        supportUrl = h["support-url"]?.trim()?.takeIf { u -> u.isNotEmpty() } ?: it.supportUrl,
                        webPageUrl = h["profile-web-page-url"]?.trim()?.takeIf { u -> u.isNotEmpty() } ?: it.webPageUrl,
                    )
                }
            }
            if (_profiles.value.none { it.id == _activeId.value }) setActive(null)
            merged.size
        }
    }

    /** Updates every enabled subscription; returns how many succeeded. */
    suspend fun updateAllSubscriptions(): Int =
        _subscriptions.value.filter { it.enabled && it.url.isNotBlank() }.count { updateSubscription(it.id).isSuccess }

    /** Updates the subscriptions due under [globalHours] (SubscriptionSchedule); returns how many succeeded. */
    suspend fun updateDueSubscriptions(globalHours: Int): Int {
        val now = System.currentTimeMillis()
        return _subscriptions.value.filter { SubscriptionSchedule.isDue(it, globalHours, now) }.count { updateSubscription(it.id).isSuccess }
    }

    /** (used, total, expireAt) from `upload=..; download=..; total=..; expire=..`. */
    private fun userInfoOf(header: String): Triple<Long?, Long?, Long?> {
        val kv = header.split(';', ',').mapNotNull { part ->
            val k = part.substringBefore('=').trim().lowercase()
            val v = part.substringAfter('=', "").trim().toDoubleOrNull()?.toLong()
            if (k.isEmpty() || v == null) null else k to v
        }.toMap()
        val used = if ("upload" in kv || "download" in kv) (kv["upload"] ?: 0) + (kv["download"] ?: 0) else null
        val total = kv["total"]?.takeIf { it > 0 }
        val expire = kv["expire"]?.takeIf { it > 0 }?.let { if (it < 100_000_000_000L) it * 1000 else it }
        return Triple(used, total, expire)
    }

    /** A profile-title value; "base64:..." titles are decoded. */
    private fun titleOf(raw: String): String? {
        val t = raw.trim()
        val text = if (t.startsWith("base64:", true)) ConfigParser.decodeBase64Utf8(t.substring(7)) else t
        return text.trim().takeIf { it.isNotEmpty() }
    }

    // ---- Imports --------------------------------------------------------------------------

    /**
     * Imports pasted text: server links (plain or base64), subscription URLs (added and updated)
     * or an OpenVPN profile. Fails when the text holds none of them.
     */
    suspend fun importPasted(text: String): Result<PastedImport> = runCatching {
        val trimmed = text.trim()
        if (isOvpn(trimmed)) {
            addOvpn(trimmed, "", null, null).getOrThrow()
            return@runCatching PastedImport(1, 0)
        }
        val lines = trimmed.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val subUrls = lines.filter { isSubscriptionUrl(it) }
        val links = ConfigParser.links(lines.filterNot { isSubscriptionUrl(it) }.joinToString("\n"))
        val added = links.mapNotNull { profileOf(it, null) }
        if (added.isNotEmpty()) editProfiles { it + added }
        var subs = 0
        for (url in subUrls) {
            val sub = addSubscription("", url)
            subs++
            updateSubscription(sub.id)
        }
        if (added.isEmpty() && subs == 0) throw IllegalArgumentException("no servers or subscriptions in the text")
        PastedImport(added.size, subs)
    }

    /** Imports archive entries: .ovpn files as OpenVPN profiles, other text for its server links. */
    fun importArchive(entries: List<ConfigArchive.Entry>): ArchiveImport {
        var servers = 0
        var ovpn = 0
        var skipped = 0
        for (e in entries) {
            if (e.isOvpn || isOvpn(e.text)) {
                if (addOvpn(e.text, e.baseName, null, null).isSuccess) ovpn++ else skipped++
                continue
            }
            val added = ConfigParser.links(e.text).mapNotNull { profileOf(it, null) }
            if (added.isEmpty()) skipped++ else {
                editProfiles { it + added }
                servers += added.size
            }
        }
        return ArchiveImport(servers, ovpn, skipped)
    }

    private fun isOvpn(text: String): Boolean =
        text.lineSequence().any { it.trim().startsWith("remote ") } &&
            text.lineSequence().any { val l = it.trim(); l == "client" || l.startsWith("dev ") || l.startsWith("<ca>") }

    /**
     * An http(s) URL that names a subscription rather than an HTTP proxy: no user info, and a
     * path or no explicit port ("http://1.2.3.4:8080" and "https://u:p@host:443" are proxies).
     */
    private fun isSubscriptionUrl(line: String): Boolean {
        val scheme = ConfigParser.schemeOf(line)
        if (scheme != "http" && scheme != "https") return false
        val rest = line.substringAfter("://").substringBefore('#')
        val authority = rest.takeWhile { it != '/' && it != '?' }
        if ('@' in authority) return false
        val path = rest.drop(authority.length).substringBefore('?')
        val hasPort = authority.substringAfterLast(']').contains(':')
        return path.length > 1 || !hasPort
    }

    // ---- Backup ---------------------------------------------------------------------------

    /** Replaces subscriptions, servers and the active id with a backup's. */
    fun restoreBackup(subscriptions: List<Subscription>, profiles: List<VpnProfile>, activeId: String?): RestoreResult {
        synchronized(lock) {
            _subscriptions.value = subscriptions
            write(subscriptionsFile, ListSerializer(Subscription.serializer()), subscriptions)
            setProfiles(profiles)
            setActive(activeId)
        }
        return RestoreResult(profiles.size, subscriptions.size)
    }

    /** [restoreBackup] from parsed backup [contents]. */
    fun restoreBackup(contents: AppBackup.Contents): RestoreResult =
        restoreBackup(contents.subscriptions, contents.profiles, contents.activeId)

    // ---- Scanner state --------------------------------------------------------------------

    /** Keeps the DNS scanner's checkpoint ([walked] counters with it); null clears it. */
    fun saveCheckpoint(checkpoint: ScanCheckpoint?, walked: LongArray) =
        saveState { it.copy(checkpoint = checkpoint, walked = if (checkpoint == null) emptyList() else walked.toList()) }

    /** The saved scanner checkpoint, or null. */
    fun checkpoint(): ScanCheckpoint? = state.checkpoint

    /** Keeps a small named text (the scanner's imported list and pool). */
    fun putExtra(key: String, value: String) = saveState { it.copy(extras = it.extras + (key to value)) }

    /** A text kept by [putExtra], or null. */
    fun extra(key: String): String? = state.extras[key]

    // ---- Vault ----------------------------------------------------------------------------

    /**
     * The files to seal for [chosen] with [form]'s options: one request holding all of them when
     * [combine], else one per profile; each with its file name. Test results and subscription
     * links are not carried into the file.
     */
    fun lockedRequests(chosen: List<VpnProfile>, form: ZsxSealRequest, combine: Boolean): List<Pair<ZsxSealRequest, String>> {
        val clean = chosen.map { it.copy(lastPingMs = null, urlPingMs = null, subscriptionId = null) }
        if (combine) return listOf(form.copy(profiles = clean) to fileName(form.name.ifBlank { "servers" }, mutableSetOf()))
        val used = mutableSetOf<String>()
        return clean.map { p -> form.copy(profiles = listOf(p)) to fileName(form.name.ifBlank { p.name }.let { if (form.name.isNotBlank() && clean.size > 1) "$it ${p.name}" else it }, used) }
    }

    /** The locked .zsx file of [request]. */
    fun createLockedZsx(request: ZsxSealRequest): ByteArray = Zsx.seal(request)

    private fun fileName(base: String, used: MutableSet<String>): String {
        val safe = base.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(60).ifEmpty { "server" }
        var name = "$safe.${Zsx.EXTENSION}"
        var n = 2
        while (!used.add(name.lowercase())) name = "$safe (${n++}).${Zsx.EXTENSION}"
        return name
    }

    // ---- Internals ------------------------------------------------------------------------

    private fun newId() = UUID.randomUUID().toString()

    /** A new profile for [link], or null when the link is not a server this app can keep. */
    private fun profileOf(link: String, subscriptionId: String?): VpnProfile? {
        val l = link.trim()
        val c = ConfigParser.parse(l)
        if (c != null) {
            return VpnProfile(
                id = newId(), name = c.remark.ifBlank { "${c.address}:${c.port}" }, link = l,
                address = c.address, port = c.port, subscriptionId = subscriptionId,
            )
        }
        val (host, port) = SingBoxLinks.endpointOf(l)?.takeIf { SingBoxLinks.isSingBoxLink(l) } ?: return null
        return VpnProfile(
            id = newId(), name = SingBoxLinks.nameOf(l).ifBlank { "$host:$port" }, link = l,
            address = host, port = port, subscriptionId = subscriptionId,
        )
    }

    private fun editProfiles(change: (List<VpnProfile>) -> List<VpnProfile>) = synchronized(lock) {
        setProfiles(change(_profiles.value))
    }

    private fun setProfiles(list: List<VpnProfile>) = synchronized(lock) {
        pendingSave?.cancel()
        pendingSave = null
        _profiles.value = list
        write(profilesFile, ListSerializer(VpnProfile.serializer()), list)
    }

    /** Publishes at once, writes a little later (ping results come in bursts). */
    private fun setProfilesLater(change: (List<VpnProfile>) -> List<VpnProfile>) = synchronized(lock) {
        _profiles.value = change(_profiles.value)
        if (pendingSave?.isActive != true) {
            pendingSave = scope.launch {
                delay(SAVE_DELAY_MS)
                flushProfiles()
            }
        }
    }

    private fun editSubscriptions(change: (List<Subscription>) -> List<Subscription>) = synchronized(lock) {
        val next = change(_subscriptions.value)
        _subscriptions.value = next
        write(subscriptionsFile, ListSerializer(Subscription.serializer()), next)
    }

    private fun saveState(change: (State) -> State) = synchronized(lock) {
        state = change(state)
        write(stateFile, State.serializer(), state)
    }

    private fun <T> read(file: File, serializer: kotlinx.serialization.KSerializer<T>): T? =
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull()

    private fun <T> write(file: File, serializer: kotlinx.serialization.KSerializer<T>, value: T) =
        writeAtomically(file, json.encodeToString(serializer, value))

    private companion object {
        const val USER_AGENT = "ZedSecure/desktop (v2ray compatible)"
        const val SAVE_DELAY_MS = 500L
    }
}
