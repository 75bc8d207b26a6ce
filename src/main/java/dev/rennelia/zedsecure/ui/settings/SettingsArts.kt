/*
 * Defines one fixed SettingsArt per settings entry, each with a string key, a drawable icon, a
 * Material shape and a hue index from 0 to 5. Being an object, it hands every screen the same
 * instances. Comments split the entries into categories, proxy kinds, tunnel engine, advanced and
 * about groups. A few pairs reuse an icon, a shape or a hue.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.material3.MaterialShapes
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.ic_add_link
import dev.rennelia.zedsecure.shared.resources.ic_description
import dev.rennelia.zedsecure.shared.resources.ic_encrypted
import dev.rennelia.zedsecure.shared.resources.ic_fill_alt_route
import dev.rennelia.zedsecure.shared.resources.ic_fill_apps
import dev.rennelia.zedsecure.shared.resources.ic_fill_auto_awesome
import dev.rennelia.zedsecure.shared.resources.ic_fill_database
import dev.rennelia.zedsecure.shared.resources.ic_fill_deployed_code
import dev.rennelia.zedsecure.shared.resources.ic_fill_dns
import dev.rennelia.zedsecure.shared.resources.ic_fill_explore
import dev.rennelia.zedsecure.shared.resources.ic_fill_favorite
import dev.rennelia.zedsecure.shared.resources.ic_fill_grain
import dev.rennelia.zedsecure.shared.resources.ic_fill_hub
import dev.rennelia.zedsecure.shared.resources.ic_fill_info
import dev.rennelia.zedsecure.shared.resources.ic_fill_map
import dev.rennelia.zedsecure.shared.resources.ic_fill_memory
import dev.rennelia.zedsecure.shared.resources.ic_fill_merge
import dev.rennelia.zedsecure.shared.resources.ic_fill_monitor_heart
import dev.rennelia.zedsecure.shared.resources.ic_fill_palette
import dev.rennelia.zedsecure.shared.resources.ic_fill_policy
import dev.rennelia.zedsecure.shared.resources.ic_fill_public
import dev.rennelia.zedsecure.shared.resources.ic_fill_radar
import dev.rennelia.zedsecure.shared.resources.ic_fill_speed
import dev.rennelia.zedsecure.shared.resources.ic_fill_star
import dev.rennelia.zedsecure.shared.resources.ic_fill_sync
import dev.rennelia.zedsecure.shared.resources.ic_fill_terminal
import dev.rennelia.zedsecure.shared.resources.ic_fill_toggle_on
import dev.rennelia.zedsecure.shared.resources.ic_fill_tune
import dev.rennelia.zedsecure.shared.resources.ic_fill_vpn_key

// The hue is a palette index that varies the accent from row to row.
object SettingsArts {
    /**
     * support stands before the groups, and its heart shape appears nowhere else in the table.
     */
    val support = SettingsArt("support", Res.drawable.ic_fill_favorite, MaterialShapes.Heart, 1)
    // Categories.
    val appearance = SettingsArt("appearance", Res.drawable.ic_fill_palette, MaterialShapes.Flower, 0)
    /**
     * mode and telegram share both pill and hue 2, so only their icons tell them apart.
     */
    val mode = SettingsArt("mode", Res.drawable.ic_fill_toggle_on, MaterialShapes.Pill, 2)
    val monitor = SettingsArt("monitor", Res.drawable.ic_fill_monitor_heart, MaterialShapes.Sunny, 3)
    val ai = SettingsArt("ai", Res.drawable.ic_fill_auto_awesome, MaterialShapes.SoftBurst, 4)
    val tour = SettingsArt("tour", Res.drawable.ic_fill_explore, MaterialShapes.Arch, 5)
    /**
     * routing and setup carry the same icon, shape and hue. Only their key differs, so they draw
     * identical art.
     */
    val routing = SettingsArt("routing", Res.drawable.ic_fill_alt_route, MaterialShapes.Diamond, 3)
    val setup = SettingsArt("setup", Res.drawable.ic_fill_alt_route, MaterialShapes.Diamond, 3)
    /**
     * The key is hyphenated ("per-app") while the property is camelCase, so lookups by key must
     * use the hyphenated form.
     */
    val perApp = SettingsArt("per-app", Res.drawable.ic_fill_apps, MaterialShapes.Cookie4Sided, 0)
    val assets = SettingsArt("assets", Res.drawable.ic_fill_database, MaterialShapes.Gem, 2)
    // Proxy kinds.
    val dns = SettingsArt("dns", Res.drawable.ic_fill_dns, MaterialShapes.Clover4Leaf, 5)
    val tor = SettingsArt("tor", Res.drawable.ic_fill_hub, MaterialShapes.Ghostish, 4)
    val ssh = SettingsArt("ssh", Res.drawable.ic_fill_terminal, MaterialShapes.Square, 1)
    val vpn = SettingsArt("vpn", Res.drawable.ic_fill_vpn_key, MaterialShapes.PuffyDiamond, 0)
    // Tunnel engine.
    val core = SettingsArt("core", Res.drawable.ic_fill_memory, MaterialShapes.Cookie12Sided, 3)
    val mux = SettingsArt("mux", Res.drawable.ic_fill_merge, MaterialShapes.Clover8Leaf, 5)
    val fragment = SettingsArt("fragment", Res.drawable.ic_fill_grain, MaterialShapes.PixelCircle, 1)
    /**
     * The key "sing-box" is hyphenated, and the ic_fill_deployed_code icon is shared with gitHub.
     */
    val singBox = SettingsArt("sing-box", Res.drawable.ic_fill_deployed_code, MaterialShapes.Bun, 2)
    /**
     * observatory and scanner share the radar icon but differ in shape (verySunny versus
     * cookie7Sided).
     */
    val observatory = SettingsArt("observatory", Res.drawable.ic_fill_radar, MaterialShapes.VerySunny, 4)
    // Advanced group.
    val advanced = SettingsArt("advanced", Res.drawable.ic_fill_tune, MaterialShapes.Puffy, 0)
    val map = SettingsArt("map", Res.drawable.ic_fill_map, MaterialShapes.Oval, 2)
    /**
     * vault uses ic_encrypted rather than a filled variant, as do telegram (ic_add_link) and
     * license (ic_description).
     */
    val vault = SettingsArt("vault", Res.drawable.ic_encrypted, MaterialShapes.Cookie6Sided, 1)
    val speedTest = SettingsArt("speed-test", Res.drawable.ic_fill_speed, MaterialShapes.Slanted, 3)
    val scanner = SettingsArt("scanner", Res.drawable.ic_fill_radar, MaterialShapes.Cookie7Sided, 2)
    // About group.
    val update = SettingsArt("update", Res.drawable.ic_fill_sync, MaterialShapes.SoftBoom, 5)
    val rate = SettingsArt("rate", Res.drawable.ic_fill_star, MaterialShapes.Burst, 1)
    val privacy = SettingsArt("privacy", Res.drawable.ic_fill_policy, MaterialShapes.Pentagon, 0)
    val about = SettingsArt("about", Res.drawable.ic_fill_info, MaterialShapes.Circle, 4)
    val telegram = SettingsArt("telegram", Res.drawable.ic_add_link, MaterialShapes.Pill, 2)
    /**
     * The key is all lowercase ("github") although the property is gitHub. It shares cookie4Sided
     * and hue 0 with perApp.
     */
    val gitHub = SettingsArt("github", Res.drawable.ic_fill_deployed_code, MaterialShapes.Cookie4Sided, 0)
    /**
     * license reuses the square shape from ssh, with hue 3 instead of 1.
     */
    val license = SettingsArt("license", Res.drawable.ic_description, MaterialShapes.Square, 3)
    /**
     * appSource reuses gem from assets, with hue 5 instead of 2.
     */
    val appSource = SettingsArt("app-source", Res.drawable.ic_fill_public, MaterialShapes.Gem, 5)
}
