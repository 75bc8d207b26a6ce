/*
 * Defines lazily created drawable resource handles, one per XML file in the drawable folder under
 * this package's resource root, as internal extension properties on Res.drawable, plus a function
 * that puts all of them into a caller's map by name. Each property builds its DrawableResource
 * only on its first read and returns that same instance on every later read. The collector reads
 * every property, so calling it creates all the handles at once. For each entry the name is typed
 * four times: in the property, the "drawable:" id, the file path and the map key. The file-wide
 * opt-in lets this code use constructors and annotations the library marks as internal API.
 */
@file:OptIn(InternalResourceApi::class)

package dev.rennelia.zedsecure.shared.resources

import kotlin.OptIn
import kotlin.collections.MutableMap
import kotlin.collections.setOf
import kotlin.String
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Every item path starts with this prefix. Because it already ends in a slash,
 * "${MD}drawable/<name>.xml" needs no extra separator. It is private to this file, so changing it
 * moves every path below at once and touches nothing outside.
 */
private const val MD: String = "composeResources/dev.rennelia.zedsecure.shared.resources/"

@delegate:ResourceContentHash(hash = 818748668)

internal val Res.drawable.ic_add: DrawableResource by lazy {
      // The lazy block runs only on the first read. Kotlin's default lazy is synchronized, so two
      // threads reading at once still get one shared DrawableResource. The id is "drawable:"
      // followed by the name. The single item has an empty qualifier set, so no locale, theme or
      // density condition filters it out.
      DrawableResource(
    id = "drawable:ic_add",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_add.xml", -1, -1),
      ),
  )
}

/**
 * Declarations follow the alphabetical order of the name, which is also the order of the map
 * entries in the collector at the end. Keeping both lists in the same order makes a missing entry
 * easy to spot when a drawable is added.
 */
@delegate:ResourceContentHash(hash = 822305065)

internal val Res.drawable.ic_add_link: DrawableResource by lazy {
      // Worked path: MD followed by "drawable/ic_add_link.xml" gives
      // "composeResources/dev.rennelia.zedsecure.shared.resources/drawable/ic_add_link.xml", and
      // that full string is what the item stores.
      DrawableResource(
    id = "drawable:ic_add_link",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_add_link.xml", -1, -1),
      ),
  )
}

/**
 * The annotation's parameter is an Int, so the negative literals on later entries are as valid as
 * the positive ones and need no special handling.
 */
@delegate:ResourceContentHash(hash = 741046595)

internal val Res.drawable.ic_arrow_back: DrawableResource by lazy {
      // Building this handle only records strings and no file is opened in this block. A wrong
      // file name here therefore goes unnoticed on first access to the property and only matters
      // once something loads from the stored path.
      DrawableResource(
    id = "drawable:ic_arrow_back",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_arrow_back.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1084085993)

internal val Res.drawable.ic_bolt: DrawableResource by lazy {
      // Reading Res.drawable.ic_bolt twice returns the very same object, because lazy keeps the
      // first result. Comparisons between two reads hold by identity as well as by equality.
      DrawableResource(
    id = "drawable:ic_bolt",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_bolt.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -2076042889)

internal val Res.drawable.ic_check: DrawableResource by lazy {
      // Kotlin's lazy keeps only a successful result. If this block threw, the next read would run
      // it again instead of returning a cached failure.
      DrawableResource(
    id = "drawable:ic_check",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_check.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -402050411)

internal val Res.drawable.ic_check_circle: DrawableResource by lazy {
      // ic_check and ic_check_circle are separate entries with separate files and separate ids.
      // Sharing a name prefix links nothing between them in this code.
      DrawableResource(
    id = "drawable:ic_check_circle",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_check_circle.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 339587583)

internal val Res.drawable.ic_chevron_right: DrawableResource by lazy {
      // Because items is a set, two ResourceItem values that compared equal would collapse into a
      // single entry. Here each set holds exactly one item, so every resource has exactly one
      // path.
      DrawableResource(
    id = "drawable:ic_chevron_right",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_chevron_right.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1804885876)

internal val Res.drawable.ic_close: DrawableResource by lazy {
      // The property is internal, so only code in the same module can read it. It is declared on
      // the Res.drawable receiver, so callers reach it as Res.drawable.ic_close, not as a bare
      // top-level name.
      DrawableResource(
    id = "drawable:ic_close",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_close.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1943903741)

internal val Res.drawable.ic_coin_tether: DrawableResource by lazy {
      // The three ic_coin_ entries differ only in name, hash literal and file. They share no state
      // and can be read in any order.
      DrawableResource(
    id = "drawable:ic_coin_tether",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_coin_tether.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 882346309)

internal val Res.drawable.ic_coin_ton: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_coin_ton",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_coin_ton.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1828268221)

internal val Res.drawable.ic_coin_tron: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_coin_tron",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_coin_tron.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -73382495)

internal val Res.drawable.ic_content_paste: DrawableResource by lazy {
      // The name appears twice in this block, once after "drawable:" in the id and once in the
      // file path. A rename must change both, along with the property name and the collector's
      // key, or the four will drift apart.
      DrawableResource(
    id = "drawable:ic_content_paste",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_content_paste.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 243661724)

internal val Res.drawable.ic_contrast: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_contrast",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_contrast.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1516168343)

internal val Res.drawable.ic_dark_mode: DrawableResource by lazy {
      // ic_dark_mode here and ic_fill_dark_mode further down are distinct resources with distinct
      // files. The fill part is part of the name, not a variant picked by a qualifier, since both
      // items have empty qualifier sets.
      DrawableResource(
    id = "drawable:ic_dark_mode",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_dark_mode.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1033765291)

internal val Res.drawable.ic_delete: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_delete",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_delete.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -585691088)

internal val Res.drawable.ic_description: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_description",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_description.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -755222024)

internal val Res.drawable.ic_dns: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_dns",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_dns.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1951934249)

internal val Res.drawable.ic_download: DrawableResource by lazy {
      // The initializer does nothing beyond allocating the handle, so the order in which
      // properties are first read has no effect on the results.
      DrawableResource(
    id = "drawable:ic_download",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_download.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1671654333)

internal val Res.drawable.ic_drag_handle: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_drag_handle",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_drag_handle.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1117185784)

internal val Res.drawable.ic_edit: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_edit",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_edit.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1361859418)

internal val Res.drawable.ic_encrypted: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_encrypted",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_encrypted.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1754199525)

internal val Res.drawable.ic_favorite: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_favorite",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_favorite.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1525606645)

internal val Res.drawable.ic_fill_alt_route: DrawableResource by lazy {
      // This is the first of the entries whose names start with ic_fill_. They keep the same
      // single-item shape as the rest and need no different handling.
      DrawableResource(
    id = "drawable:ic_fill_alt_route",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_alt_route.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1422394793)

internal val Res.drawable.ic_fill_apps: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_apps",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_apps.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1024481564)

internal val Res.drawable.ic_fill_auto_awesome: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_auto_awesome",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_auto_awesome.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -225043716)

internal val Res.drawable.ic_fill_brightness_auto: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_brightness_auto",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_brightness_auto.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 983593488)

internal val Res.drawable.ic_fill_content_copy: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_content_copy",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_content_copy.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -767052270)

internal val Res.drawable.ic_fill_dark_mode: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_dark_mode",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_dark_mode.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1374111046)

internal val Res.drawable.ic_fill_database: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_database",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_database.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 346344284)

internal val Res.drawable.ic_fill_deployed_code: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_deployed_code",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_deployed_code.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1197424876)

internal val Res.drawable.ic_fill_dns: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_dns",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_dns.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1481641714)

internal val Res.drawable.ic_fill_explore: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_explore",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_explore.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1608952970)

internal val Res.drawable.ic_fill_favorite: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_favorite",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_favorite.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1116389613)

internal val Res.drawable.ic_fill_grain: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_grain",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_grain.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -128646048)

internal val Res.drawable.ic_fill_hub: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_hub",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_hub.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1849140384)

internal val Res.drawable.ic_fill_info: DrawableResource by lazy {
      // ic_fill_info and ic_info further down point at different files. The collector registers
      // them under the separate keys "ic_fill_info" and "ic_info", so neither replaces the other.
      DrawableResource(
    id = "drawable:ic_fill_info",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_info.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 454431180)

internal val Res.drawable.ic_fill_light_mode: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_light_mode",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_light_mode.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 767874410)

internal val Res.drawable.ic_fill_location_on: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_location_on",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_location_on.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 229695402)

internal val Res.drawable.ic_fill_map: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_map",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_map.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1222763216)

internal val Res.drawable.ic_fill_memory: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_memory",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_memory.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 846777433)

internal val Res.drawable.ic_fill_merge: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_merge",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_merge.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1272564836)

internal val Res.drawable.ic_fill_monitor_heart: DrawableResource by lazy {
      // A longer name only lengthens the strings. The id, the path and the map key are still
      // derived from the same text, with no length check anywhere in this code.
      DrawableResource(
    id = "drawable:ic_fill_monitor_heart",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_monitor_heart.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -53918753)

internal val Res.drawable.ic_fill_palette: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_palette",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_palette.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1458519510)

internal val Res.drawable.ic_fill_policy: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_policy",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_policy.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1076562395)

internal val Res.drawable.ic_fill_power: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_power",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_power.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1215667666)

internal val Res.drawable.ic_fill_public: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_public",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_public.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -2007012612)

internal val Res.drawable.ic_fill_radar: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_radar",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_radar.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1102706101)

internal val Res.drawable.ic_fill_router: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_router",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_router.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1112628261)

internal val Res.drawable.ic_fill_speed: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_speed",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_speed.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1346134881)

internal val Res.drawable.ic_fill_star: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_star",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_star.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -813457400)

internal val Res.drawable.ic_fill_sync: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_sync",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_sync.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 867804327)

internal val Res.drawable.ic_fill_terminal: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_terminal",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_terminal.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 279574993)

internal val Res.drawable.ic_fill_toggle_on: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_toggle_on",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_toggle_on.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1179508411)

internal val Res.drawable.ic_fill_tune: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_fill_tune",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_tune.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1727534782)

internal val Res.drawable.ic_fill_vpn_key: DrawableResource by lazy {
      // This is the last of the ic_fill_ group. The plain names resume with ic_home, because
      // "fill" sorts before "home" in the alphabetical ordering used throughout.
      DrawableResource(
    id = "drawable:ic_fill_vpn_key",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_fill_vpn_key.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1305230764)

internal val Res.drawable.ic_home: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_home",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_home.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1970863831)

internal val Res.drawable.ic_info: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_info",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_info.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 681627199)

internal val Res.drawable.ic_ios_share: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_ios_share",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_ios_share.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1916079808)

internal val Res.drawable.ic_key: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_key",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_key.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 2136323003)

internal val Res.drawable.ic_keyboard_arrow_down: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_keyboard_arrow_down",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_keyboard_arrow_down.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -576273796)

internal val Res.drawable.ic_language: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_language",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_language.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1269302106)

internal val Res.drawable.ic_launcher_background: DrawableResource by lazy {
      // ic_launcher_background and ic_launcher_foreground are two ordinary entries here. Nothing
      // in this file pairs them or orders one before the other.
      DrawableResource(
    id = "drawable:ic_launcher_background",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_launcher_background.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1687323086)

internal val Res.drawable.ic_launcher_foreground: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_launcher_foreground",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_launcher_foreground.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 429444913)

internal val Res.drawable.ic_light_mode: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_light_mode",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_light_mode.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -148219070)

internal val Res.drawable.ic_lock: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_lock",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_lock.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -2013083589)

internal val Res.drawable.ic_lock_open: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_lock_open",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_lock_open.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1981019753)

internal val Res.drawable.ic_map: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_map",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_map.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 808315513)

internal val Res.drawable.ic_menu: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_menu",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_menu.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1434939440)

internal val Res.drawable.ic_more_vert: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_more_vert",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_more_vert.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -119229728)

internal val Res.drawable.ic_open_in_full: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_open_in_full",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_open_in_full.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1448095825)

internal val Res.drawable.ic_palette: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_palette",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_palette.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -615030539)

internal val Res.drawable.ic_policy: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_policy",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_policy.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 606407402)

internal val Res.drawable.ic_public: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_public",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_public.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1811085159)

internal val Res.drawable.ic_push_pin: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_push_pin",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_push_pin.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 526004155)

internal val Res.drawable.ic_qr_code_2: DrawableResource by lazy {
      // The trailing 2 is part of the name and appears the same way in the property, the id, the
      // path and the collector key.
      DrawableResource(
    id = "drawable:ic_qr_code_2",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_qr_code_2.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1472802954)

internal val Res.drawable.ic_remove: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_remove",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_remove.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -531372646)

internal val Res.drawable.ic_restart_alt: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_restart_alt",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_restart_alt.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -2076917423)

internal val Res.drawable.ic_schedule: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_schedule",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_schedule.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -264777592)

internal val Res.drawable.ic_search: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_search",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_search.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 2123665160)

internal val Res.drawable.ic_settings: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_settings",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_settings.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1732513653)

internal val Res.drawable.ic_speed: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_speed",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_speed.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -551890848)

internal val Res.drawable.ic_speedometer: DrawableResource by lazy {
      // ic_speed and ic_speedometer share a prefix but point at different files. The collector
      // adds both under their own keys.
      DrawableResource(
    id = "drawable:ic_speedometer",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_speedometer.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -471912644)

internal val Res.drawable.ic_star: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_star",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_star.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1939129215)

internal val Res.drawable.ic_sync: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_sync",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_sync.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1056237638)

internal val Res.drawable.ic_translate: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_translate",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_translate.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 604231766)

internal val Res.drawable.ic_tray_connected: DrawableResource by lazy {
      // The three ic_tray_ entries are independent handles, and this file keeps no state that
      // picks one over another.
      DrawableResource(
    id = "drawable:ic_tray_connected",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_tray_connected.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 2103379768)

internal val Res.drawable.ic_tray_connecting: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_tray_connecting",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_tray_connecting.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1952301833)

internal val Res.drawable.ic_tray_disconnected: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_tray_disconnected",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_tray_disconnected.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -741309544)

internal val Res.drawable.ic_tune: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_tune",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_tune.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 160631308)

internal val Res.drawable.ic_upload: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_upload",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_upload.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1133478803)

internal val Res.drawable.ic_visibility: DrawableResource by lazy {
      // ic_visibility and ic_visibility_off form another prefix pair with separate files and
      // separate map keys.
      DrawableResource(
    id = "drawable:ic_visibility",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_visibility.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 675263738)

internal val Res.drawable.ic_visibility_off: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_visibility_off",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_visibility_off.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1788612422)

internal val Res.drawable.ic_zed_glyph: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_zed_glyph",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_zed_glyph.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -58103432)

internal val Res.drawable.ic_zed_mark: DrawableResource by lazy {
      // This is the last ic_ property declared. A drawable added later follows the same shape: an
      // annotated lazy DrawableResource with a matching id and path, plus a map.put line in the
      // collector below. Without that line the collector does not register it.
      DrawableResource(
    id = "drawable:ic_zed_mark",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/ic_zed_mark.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -795767561)

internal val Res.drawable.neon_lock: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:neon_lock",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/neon_lock.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = -1354440748)

internal val Res.drawable.neon_lock_dark: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:neon_lock_dark",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/neon_lock_dark.xml", -1, -1),
      ),
  )
}

@delegate:ResourceContentHash(hash = 1878716421)

internal val Res.drawable.sw: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:sw",
    items = setOf(
          ResourceItem(setOf(), "${MD}drawable/sw.xml", -1, -1),
      ),
  )
}

// Registers every drawable of this chunk in the given map, keyed by resource name.
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each Res.drawable read in this function runs that property's lazy initializer if it has not
  // run yet. After the call returns, every handle in this file exists and sits in the map.
  map.put("ic_add", Res.drawable.ic_add)
  map.put("ic_add_link", Res.drawable.ic_add_link)
  map.put("ic_arrow_back", Res.drawable.ic_arrow_back)
  map.put("ic_bolt", Res.drawable.ic_bolt)
  map.put("ic_check", Res.drawable.ic_check)
  map.put("ic_check_circle", Res.drawable.ic_check_circle)
  map.put("ic_chevron_right", Res.drawable.ic_chevron_right)
  map.put("ic_close", Res.drawable.ic_close)
  map.put("ic_coin_tether", Res.drawable.ic_coin_tether)
  map.put("ic_coin_ton", Res.drawable.ic_coin_ton)
  map.put("ic_coin_tron", Res.drawable.ic_coin_tron)
  map.put("ic_content_paste", Res.drawable.ic_content_paste)
  map.put("ic_contrast", Res.drawable.ic_contrast)
  map.put("ic_dark_mode", Res.drawable.ic_dark_mode)
  map.put("ic_delete", Res.drawable.ic_delete)
  map.put("ic_description", Res.drawable.ic_description)
  map.put("ic_dns", Res.drawable.ic_dns)
  map.put("ic_download", Res.drawable.ic_download)
  map.put("ic_drag_handle", Res.drawable.ic_drag_handle)
  map.put("ic_edit", Res.drawable.ic_edit)
  map.put("ic_encrypted", Res.drawable.ic_encrypted)
  map.put("ic_favorite", Res.drawable.ic_favorite)
  // The keys are bare names without the "drawable:" prefix that the ids inside each
  // DrawableResource carry. A lookup in this map by id string such as "drawable:ic_fill_alt_route"
  // would find nothing.
  map.put("ic_fill_alt_route", Res.drawable.ic_fill_alt_route)
  map.put("ic_fill_apps", Res.drawable.ic_fill_apps)
  map.put("ic_fill_auto_awesome", Res.drawable.ic_fill_auto_awesome)
  map.put("ic_fill_brightness_auto", Res.drawable.ic_fill_brightness_auto)
  map.put("ic_fill_content_copy", Res.drawable.ic_fill_content_copy)
  map.put("ic_fill_dark_mode", Res.drawable.ic_fill_dark_mode)
  map.put("ic_fill_database", Res.drawable.ic_fill_database)
  map.put("ic_fill_deployed_code", Res.drawable.ic_fill_deployed_code)
  map.put("ic_fill_dns", Res.drawable.ic_fill_dns)
  map.put("ic_fill_explore", Res.drawable.ic_fill_explore)
  map.put("ic_fill_favorite", Res.drawable.ic_fill_favorite)
  map.put("ic_fill_grain", Res.drawable.ic_fill_grain)
  map.put("ic_fill_hub", Res.drawable.ic_fill_hub)
  map.put("ic_fill_info", Res.drawable.ic_fill_info)
  map.put("ic_fill_light_mode", Res.drawable.ic_fill_light_mode)
  map.put("ic_fill_location_on", Res.drawable.ic_fill_location_on)
  map.put("ic_fill_map", Res.drawable.ic_fill_map)
  map.put("ic_fill_memory", Res.drawable.ic_fill_memory)
  map.put("ic_fill_merge", Res.drawable.ic_fill_merge)
  map.put("ic_fill_monitor_heart", Res.drawable.ic_fill_monitor_heart)
  map.put("ic_fill_palette", Res.drawable.ic_fill_palette)
  map.put("ic_fill_policy", Res.drawable.ic_fill_policy)
  map.put("ic_fill_power", Res.drawable.ic_fill_power)
  map.put("ic_fill_public", Res.drawable.ic_fill_public)
  // Every key in this function is distinct, so within one call no entry overwrites another. The
  // call adds 97 entries, from "ic_add" to "sw".
  map.put("ic_fill_radar", Res.drawable.ic_fill_radar)
  map.put("ic_fill_router", Res.drawable.ic_fill_router)
  map.put("ic_fill_speed", Res.drawable.ic_fill_speed)
  map.put("ic_fill_star", Res.drawable.ic_fill_star)
  map.put("ic_fill_sync", Res.drawable.ic_fill_sync)
  map.put("ic_fill_terminal", Res.drawable.ic_fill_terminal)
  map.put("ic_fill_toggle_on", Res.drawable.ic_fill_toggle_on)
  map.put("ic_fill_tune", Res.drawable.ic_fill_tune)
  map.put("ic_fill_vpn_key", Res.drawable.ic_fill_vpn_key)
  map.put("ic_home", Res.drawable.ic_home)
  map.put("ic_info", Res.drawable.ic_info)
  map.put("ic_ios_share", Res.drawable.ic_ios_share)
  map.put("ic_key", Res.drawable.ic_key)
  map.put("ic_keyboard_arrow_down", Res.drawable.ic_keyboard_arrow_down)
  map.put("ic_language", Res.drawable.ic_language)
  // map.put replaces any value already stored under the same key, and the returned previous value
  // is ignored. If the map already held an entry for one of these names, this call's value is the
  // one that stays.
  map.put("ic_launcher_background", Res.drawable.ic_launcher_background)
  map.put("ic_launcher_foreground", Res.drawable.ic_launcher_foreground)
  map.put("ic_light_mode", Res.drawable.ic_light_mode)
  map.put("ic_lock", Res.drawable.ic_lock)
  map.put("ic_lock_open", Res.drawable.ic_lock_open)
  map.put("ic_map", Res.drawable.ic_map)
  map.put("ic_menu", Res.drawable.ic_menu)
  map.put("ic_more_vert", Res.drawable.ic_more_vert)
  map.put("ic_open_in_full", Res.drawable.ic_open_in_full)
  map.put("ic_palette", Res.drawable.ic_palette)
  map.put("ic_policy", Res.drawable.ic_policy)
  map.put("ic_public", Res.drawable.ic_public)
  map.put("ic_push_pin", Res.drawable.ic_push_pin)
  map.put("ic_qr_code_2", Res.drawable.ic_qr_code_2)
  map.put("ic_remove", Res.drawable.ic_remove)
  // The key strings are literals written apart from the property names. Renaming a property
  // without editing its key leaves the map under the old name.
  map.put("ic_restart_alt", Res.drawable.ic_restart_alt)
  map.put("ic_schedule", Res.drawable.ic_schedule)
  map.put("ic_search", Res.drawable.ic_search)
  map.put("ic_settings", Res.drawable.ic_settings)
  map.put("ic_speed", Res.drawable.ic_speed)
  map.put("ic_speedometer", Res.drawable.ic_speedometer)
  map.put("ic_star", Res.drawable.ic_star)
  map.put("ic_sync", Res.drawable.ic_sync)
  map.put("ic_translate", Res.drawable.ic_translate)
  map.put("ic_tray_connected", Res.drawable.ic_tray_connected)
  map.put("ic_tray_connecting", Res.drawable.ic_tray_connecting)
  map.put("ic_tray_disconnected", Res.drawable.ic_tray_disconnected)
  map.put("ic_tune", Res.drawable.ic_tune)
  map.put("ic_upload", Res.drawable.ic_upload)
  map.put("ic_visibility", Res.drawable.ic_visibility)
  map.put("ic_visibility_off", Res.drawable.ic_visibility_off)
  map.put("ic_zed_glyph", Res.drawable.ic_zed_glyph)
  // The calls run in alphabetical order, but the map's iteration order depends on the MutableMap
  // implementation the caller passes, not on the order of these calls.
  map.put("ic_zed_mark", Res.drawable.ic_zed_mark)
  map.put("neon_lock", Res.drawable.neon_lock)
  map.put("neon_lock_dark", Res.drawable.neon_lock_dark)
  map.put("sw", Res.drawable.sw)
}
