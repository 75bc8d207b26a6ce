/*
 * Turns JSON bodies from two IP lookup services, DNS-over-HTTPS PTR queries and RDAP into
 * IpDetails and IpRegistry values, returning null when a body is unparseable or reports failure.
 * Every entry point parses with the shared Json instance and reads fields through the
 * never-throwing accessors, so a bad field becomes null instead of an exception. merge then
 * combines a primary and an extra IpDetails for the same address. The RDAP path flattens nested
 * entities, picks a holder by role, reads its jCard name and maps the port43 host to a registry
 * name.
 */
package dev.rennelia.zedsecure.data.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns raw lookup responses into [IpDetails].
 *
 * Every extractor here reads defensively and drops a field rather than the whole record, so one
 * odd value never blanks out an otherwise good result.
 */
object IpDetailsParser {

    /**
     * Only parseToJsonElement uses this instance, so every body becomes a tree that the accessors
     * below walk by key.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ---- low-level, never-throwing accessors -------------------------------------------------

    private fun JsonObject.obj(key: String): JsonObject? = runCatching { this[key]?.jsonObject }.getOrNull()
    /**
     * A missing key and a value of the wrong kind both give null, because runCatching absorbs the
     * exception the jsonObject or jsonArray cast throws.
     */
    private fun JsonObject.arr(key: String): JsonArray? = runCatching { this[key]?.jsonArray }.getOrNull()

    /** A string value, trimmed, with `null`/empty/"null" all collapsing to null. */
    private fun JsonObject.text(key: String): String? =
        runCatching { this[key]?.jsonPrimitive?.contentOrNull }
            .getOrNull()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /** Accepts both numeric and string-typed numbers ("36832" vs 36832). */
    private fun JsonObject.num(key: String): Double? =
        runCatching { this[key]?.jsonPrimitive?.doubleOrNull }.getOrNull()

    /** Accepts booleans given as `true` or `"true"`. */
    private fun JsonObject.bool(key: String): Boolean? =
        runCatching { this[key]?.jsonPrimitive?.booleanOrNull }.getOrNull()

    // ---- ipwho.is ---------------------------------------------------------------------------

    /** Geolocation from ipwho.is. */
    fun ipwho(body: String): IpDetails? {
        // A malformed body, or one whose root is not an object, yields null.
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        // ipwho.is signals failure in-band with "success": false.
        if (o.bool("success") == false) return null

        // Without an ip the record is dropped, since merge matches records on this value.
        val ip = o.text("ip") ?: return null
        // When connection is absent, isp, org, asn and asnDomain all stay null.
        val conn = o.obj("connection")
        return IpDetails(
            ip = ip,
            country = o.text("country"),
            countryCode = o.text("country_code")?.uppercase(),
            region = o.text("region"),
            city = o.text("city"),
            postal = o.text("postal"),
            latitude = o.num("latitude"),
            longitude = o.num("longitude"),
            timezone = o.obj("timezone")?.text("id"),
            isp = conn?.text("isp"),
            org = conn?.text("org"),
            asn = conn?.num("asn")?.toLong()?.takeIf { it > 0 },
            asnDomain = conn?.text("domain"),
            sources = listOf("ipwho.is"),
        )
    }

    // ---- ipapi.is ---------------------------------------------------------------------------

    /** Risk / network enrichment from ipapi.is. */
    fun ipapi(body: String): IpDetails? {
        // Malformed bodies and bodies without an ip are rejected, the same as in ipwho.
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        val ip = o.text("ip") ?: return null

        val asnBlock = o.obj("asn")
        val company = o.obj("company")
        val location = o.obj("location")

        // Prefer company.type and fall back to asn.type.
        val companyType = company?.text("type")?.lowercase()
        val asnType = asnBlock?.text("type")?.lowercase()
        // Lowercasing makes the match case-insensitive, so a company type of "Hosting" becomes
        // "hosting" and selects Hosting below.
        val kind = companyType ?: asnType
        // The first true branch wins, so a record with both is_mobile and is_datacenter set is
        // classed as Mobile, not Hosting.
        val usage = when {
            o.bool("is_mobile") == true -> IpUsage.Mobile
            o.bool("is_datacenter") == true || kind == "hosting" -> IpUsage.Hosting
            kind == "business" -> IpUsage.Business
            kind == "education" -> IpUsage.Education
            kind == "government" -> IpUsage.Government
            kind == "isp" -> IpUsage.Isp
            else -> IpUsage.Unknown
        }

        // A missing or unreadable flag counts as false, while vpnService stays null unless a vpn
        // object gives a service name.
        val flags = IpFlags(
            vpn = o.bool("is_vpn") == true,
            proxy = o.bool("is_proxy") == true,
            tor = o.bool("is_tor") == true,
            datacenter = o.bool("is_datacenter") == true,
            abuser = o.bool("is_abuser") == true,
            vpnService = o.obj("vpn")?.text("service"),
        )

        // isp prefers the company name and falls back to the ASN org, so isp and org can hold the
        // same string.
        return IpDetails(
            ip = ip,
            country = location?.text("country"),
            countryCode = location?.text("country_code")?.uppercase(),
            region = location?.text("state"),
            city = location?.text("city"),
            postal = location?.text("zip"),
            latitude = location?.num("latitude"),
            longitude = location?.num("longitude"),
            timezone = location?.text("timezone"),
            isp = company?.text("name") ?: asnBlock?.text("org"),
            org = asnBlock?.text("org"),
            asn = asnBlock?.num("asn")?.toLong()?.takeIf { it > 0 },
            asnDomain = asnBlock?.text("domain") ?: company?.text("domain"),
            route = asnBlock?.text("route"),
            usage = usage,
            flags = flags,
            registry = (o.text("rir") ?: asnBlock?.text("rir"))?.let {
                // The top-level rir is preferred over the one inside the asn block.
                IpRegistry(rir = it)
            },
            sources = listOf("ipapi.is"),
        )
    }

    // ---- merge ------------------------------------------------------------------------------

    /**
     * Folds [extra] into [primary]. Primary always wins; extra only fills holes. Location fields
     * from extra are only taken when primary has no country code or both agree on it.
     */
    fun merge(primary: IpDetails?, extra: IpDetails?): IpDetails? {
        // With only one side present, that side is returned unchanged.
        if (primary == null) return extra
        if (extra == null) return primary
        // Records for different addresses are never mixed, so extra is ignored.
        if (primary.ip != extra.ip) return primary

        // If primary has "DE" and extra has "NL", no location fields come from extra. If primary
        // has no country code, extra's location is accepted as a whole.
        val sameCountry = primary.countryCode == null || primary.countryCode == extra.countryCode

        // Network fields such as isp, asn and route fill holes regardless of country, and sources
        // keeps first-seen order without duplicates.
        return primary.copy(
            country = primary.country ?: extra.takeIf { sameCountry }?.country,
            countryCode = primary.countryCode ?: extra.countryCode,
            region = primary.region ?: extra.takeIf { sameCountry }?.region,
            city = primary.city ?: extra.takeIf { sameCountry }?.city,
            postal = primary.postal ?: extra.takeIf { sameCountry }?.postal,
            latitude = primary.latitude ?: extra.takeIf { sameCountry }?.latitude,
            longitude = primary.longitude ?: extra.takeIf { sameCountry }?.longitude,
            timezone = primary.timezone ?: extra.takeIf { sameCountry }?.timezone,
            isp = primary.isp ?: extra.isp,
            org = primary.org ?: extra.org,
            asn = primary.asn ?: extra.asn,
            asnDomain = primary.asnDomain ?: extra.asnDomain,
            route = primary.route ?: extra.route,
            usage = if (primary.usage == IpUsage.Unknown) extra.usage else primary.usage,
            flags = primary.flags ?: extra.flags,
            registry = primary.registry ?: extra.registry,
            sources = (primary.sources + extra.sources).distinct(),
        )
    }

    // ---- DNS over HTTPS ---------------------------------------------------------------------

    /** First PTR answer, trailing root dot stripped. Null on a failed status or no answer. */
    fun ptr(body: String): String? {
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        // DoH status 0 = NOERROR; anything else has no usable name.
        if (o.num("Status")?.toInt() != 0) return null
        // A NOERROR response without an Answer array yields null.
        val answers = o.arr("Answer") ?: return null
        for (a in answers) {
            // Non-object entries in the answer list are skipped, not fatal.
            val rec = a.runCatching { jsonObject }.getOrNull() ?: continue
            // type 12 = PTR
            if (rec.num("type")?.toInt() != 12) continue
            // Only the trailing dots are removed, so "host.example.net." becomes
            // "host.example.net".
            val name = rec.text("data")?.trimEnd('.') ?: continue
            // A data value made only of dots trims to empty, and the loop moves on to the next
            // answer.
            if (name.isNotEmpty()) return name
        }
        return null
    }

    // ---- RDAP -------------------------------------------------------------------------------

    /** Registry attribution from an RDAP response: network name, handle, CIDR, holder and RIR. */
    fun rdap(body: String): IpRegistry? {
        val o = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        // text reads a numeric value as its string content, so any errorCode, numeric or string,
        // rejects the body.
        if (o.text("errorCode") != null) return null // {"errorCode":404,...}

        // cidr0_cidrs gives the exact block, e.g. {"v4prefix":"203.0.113.0","length":24}.
        val cidrs = o.arr("cidr0_cidrs")?.mapNotNull { el ->
            val c = el.runCatching { jsonObject }.getOrNull() ?: return@mapNotNull null
            // An IPv4 prefix wins over IPv6 within one entry, and an entry without a numeric
            // length is dropped. A fractional length is truncated by toInt.
            val prefix = c.text("v4prefix") ?: c.text("v6prefix") ?: return@mapNotNull null
            c.num("length")?.let { "$prefix/${it.toInt()}" }
        } ?: emptyList()
        val start = o.text("startAddress")
        val end = o.text("endAddress")
        // Several blocks are joined with ", ". Without any, the start–end range is used, and if
        // either bound is missing the value is null.
        val cidr = cidrs.joinToString(", ")
            .ifBlank { if (start != null && end != null) "$start – $end" else "" }
            .ifBlank { null }

        // Only the first registration event counts, and take(10) keeps the date part of an ISO
        // 8601 timestamp.
        val registered = o.arr("events")?.firstNotNullOfOrNull { ev ->
            val e = ev.runCatching { jsonObject }.getOrNull() ?: return@firstNotNullOfOrNull null
            if (e.text("eventAction") == "registration") e.text("eventDate")?.take(10) else null
        }

        val registry = IpRegistry(
            name = o.text("name"),
            handle = o.text("handle"),
            range = cidr,
            owner = holderOf(o),
            country = o.text("country")?.uppercase(),
            registered = registered,
            rir = rirOf(o.text("port43")),
        )
        // Returns null when IpRegistry reports isEmpty, so a response with none of these fields
        // counts as no result.
        return registry.takeUnless { it.isEmpty }
    }

    /** Registrant name, falling back to the administrative contact, searched through all nested entities. */
    private fun holderOf(o: JsonObject): String? {
        // A registrant at any depth is chosen before any administrative contact, even one at the
        // top level.
        val entities = flatten(o.arr("entities"))
        return entityNamed(entities, "registrant") ?: entityNamed(entities, "administrative")
    }

    /**
     * Depth-first and pre-order: each entity comes before the entities nested inside it, which
     * sets which match entityNamed finds first.
     */
    private fun flatten(entities: JsonArray?): List<JsonObject> {
        if (entities == null) return emptyList()
        return buildList {
            for (el in entities) {
                val e = el.runCatching { jsonObject }.getOrNull() ?: continue
                add(e)
                addAll(flatten(e.arr("entities")))
            }
        }
    }

    private fun entityNamed(flat: List<JsonObject>, role: String): String? {
        for (e in flat) {
            // Entities without a roles array, and non-string role entries, are skipped.
            val roles = e.arr("roles")?.mapNotNull { it.runCatching { this.jsonPrimitive.contentOrNull }.getOrNull() }
                ?: continue
            if (role !in roles) continue
            // An entity that has the role but no usable fn does not end the search, and later
            // matches are still tried.
            fn(e)?.let { return it }
        }
        return null
    }

    /** Pulls the "fn" (formatted name) out of a jCard vCard array. */
    private fun fn(entity: JsonObject): String? {
        // vcardArray is ["vcard", [ ["fn",{},"text","<name>"], ... ]]
        val card = entity["vcardArray"]?.runCatching { jsonArray[1].jsonArray }?.getOrNull() ?: return null
        // card is the second element of vcardArray. A missing, non-array or too-short vcardArray
        // has already returned null.
        for (field in card) {
            val parts = field.runCatching { jsonArray }.getOrNull() ?: continue
            // Each property is [name, params, type, value], so index 0 must be "fn" and index 3
            // holds the name. An empty value falls through to later properties.
            if (parts.getOrNull(0)?.runCatching { jsonPrimitive.contentOrNull }?.getOrNull() == "fn") {
                parts.getOrNull(3)?.runCatching { jsonPrimitive.contentOrNull }?.getOrNull()
                    ?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
        }
        return null
    }

    /**
     * Matches substrings of the lowercased port43 host, with the first listed match winning. A
     * host matching none of them, or a null port43, gives null.
     */
    private fun rirOf(port43: String?): String? = port43?.lowercase()?.let {
        when {
            it.contains("ripe") -> "RIPE NCC"
            it.contains("arin") -> "ARIN"
            it.contains("apnic") -> "APNIC"
            it.contains("lacnic") -> "LACNIC"
            it.contains("afrinic") -> "AFRINIC"
            else -> null
        }
    }
}
