/*
 * Declares every font resource as a lazily created FontResource extension on Res.font and
 * registers all of them by bare name in a map. Each property pairs an id of the form "font:<name>"
 * with one file path under the MD prefix. _collectCommonMainFont0Resources reads each property in
 * turn, so calling it builds all twenty-two descriptors, and it is the collector behind
 * Res.allFontResources. The descriptors hold only paths, so no font file is read here.
 */
@file:OptIn(InternalResourceApi::class)

package dev.rennelia.zedsecure.shared.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Matches the prefix that Res.readBytes and Res.getUri put before a relative path, so the paths
 * built here and the ones passed to those functions point into the same folder.
 */
private const val MD: String = "composeResources/dev.rennelia.zedsecure.shared.resources/"

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("estedad_bold", Res.font.estedad_bold)
  map.put("estedad_medium", Res.font.estedad_medium)
  map.put("estedad_regular", Res.font.estedad_regular)
  map.put("estedad_semibold", Res.font.estedad_semibold)
  map.put("googlesans_bold", Res.font.googlesans_bold)
  map.put("googlesans_medium", Res.font.googlesans_medium)
  map.put("googlesans_regular", Res.font.googlesans_regular)
  map.put("googlesans_semibold", Res.font.googlesans_semibold)
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
  map.put("interdisplay_bold", Res.font.interdisplay_bold)
  map.put("interdisplay_semibold", Res.font.interdisplay_semibold)
  map.put("nunito_bold", Res.font.nunito_bold)
  map.put("nunito_medium", Res.font.nunito_medium)
  map.put("nunito_regular", Res.font.nunito_regular)
  map.put("nunito_semibold", Res.font.nunito_semibold)
  map.put("vazirmatn_bold", Res.font.vazirmatn_bold)
  map.put("vazirmatn_medium", Res.font.vazirmatn_medium)
  map.put("vazirmatn_regular", Res.font.vazirmatn_regular)
  map.put("vazirmatn_semibold", Res.font.vazirmatn_semibold)
}

@delegate:ResourceContentHash(hash = -1324332409)
internal val Res.font.estedad_bold: FontResource by
lazy {
    // Holds one ResourceItem with an empty qualifier set, so the same file serves every locale,
    // theme and density. The path resolves to
    // "composeResources/dev.rennelia.zedsecure.shared.resources/font/estedad_bold.ttf".
    FontResource(
      id="font:estedad_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/estedad_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -1026848009)
internal val Res.font.estedad_medium: FontResource by
lazy {
    // Same shape as estedad_bold, with only the name in the id and the file path changing. Both
    // must stay in step with the key used in the collector.
    FontResource(
      id="font:estedad_medium",
      items = setOf(
        ResourceItem(setOf(), MD + "font/estedad_medium.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 2094066929)
internal val Res.font.estedad_regular: FontResource by
lazy {
    FontResource(
      id="font:estedad_regular",
      items = setOf(
        ResourceItem(setOf(), MD + "font/estedad_regular.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -1364683226)
internal val Res.font.estedad_semibold: FontResource by
lazy {
    FontResource(
      id="font:estedad_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/estedad_semibold.ttf", -1, -1),
      )
    )
  }

/**
 * The id, the file name and the collector key are three separate literals. Changing one without
 * the others makes a lookup by name and the file that gets loaded disagree.
 */
@delegate:ResourceContentHash(hash = -782998524)
internal val Res.font.googlesans_bold: FontResource by
lazy {
    FontResource(
      id="font:googlesans_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/googlesans_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 247820248)
internal val Res.font.googlesans_medium: FontResource by
lazy {
    FontResource(
      id="font:googlesans_medium",
      items = setOf(
        ResourceItem(setOf(), MD + "font/googlesans_medium.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 2114734562)
internal val Res.font.googlesans_regular: FontResource by
lazy {
    FontResource(
      id="font:googlesans_regular",
      items = setOf(
        ResourceItem(setOf(), MD + "font/googlesans_regular.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -1081205405)
internal val Res.font.googlesans_semibold: FontResource by
lazy {
    FontResource(
      id="font:googlesans_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/googlesans_semibold.ttf", -1, -1),
      )
    )
  }

/**
 * A missing .ttf at this path is not detected when the descriptor is built, because construction
 * only records the path string.
 */
@delegate:ResourceContentHash(hash = 1050858795)
internal val Res.font.inter_bold: FontResource by
lazy {
    FontResource(
      id="font:inter_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/inter_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1786385178)
internal val Res.font.inter_medium: FontResource by
lazy {
    FontResource(
      id="font:inter_medium",
      items = setOf(
        ResourceItem(setOf(), MD + "font/inter_medium.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1528770368)
internal val Res.font.inter_regular: FontResource by
lazy {
    FontResource(
      id="font:inter_regular",
      items = setOf(
        ResourceItem(setOf(), MD + "font/inter_regular.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -1861677482)
internal val Res.font.inter_semibold: FontResource by
lazy {
    FontResource(
      id="font:inter_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/inter_semibold.ttf", -1, -1),
      )
    )
  }

/**
 * interdisplay has only bold and semibold entries, so looking up "interdisplay_regular" in
 * Res.allFontResources yields null.
 */
@delegate:ResourceContentHash(hash = -2101444092)
internal val Res.font.interdisplay_bold: FontResource by
lazy {
    FontResource(
      id="font:interdisplay_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/interdisplay_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -62416745)
internal val Res.font.interdisplay_semibold: FontResource by
lazy {
    FontResource(
      id="font:interdisplay_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/interdisplay_semibold.ttf", -1, -1),
      )
    )
  }

/**
 * Nothing runs until the first read of Res.font.nunito_bold or until the collector reads it, and
 * every later read returns the same instance.
 */
@delegate:ResourceContentHash(hash = 1211206863)
internal val Res.font.nunito_bold: FontResource by
lazy {
    FontResource(
      id="font:nunito_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/nunito_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = -1358925106)
internal val Res.font.nunito_medium: FontResource by
lazy {
    FontResource(
      id="font:nunito_medium",
      items = setOf(
        ResourceItem(setOf(), MD + "font/nunito_medium.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 43490102)
internal val Res.font.nunito_regular: FontResource by
lazy {
    FontResource(
      id="font:nunito_regular",
      items = setOf(
        ResourceItem(setOf(), MD + "font/nunito_regular.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1613205221)
internal val Res.font.nunito_semibold: FontResource by
lazy {
    FontResource(
      id="font:nunito_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/nunito_semibold.ttf", -1, -1),
      )
    )
  }

/**
 * Every other family has four weights named bold, medium, regular and semibold, and the collector
 * lists them in that alphabetical order.
 */
@delegate:ResourceContentHash(hash = 1767465897)
internal val Res.font.vazirmatn_bold: FontResource by
lazy {
    FontResource(
      id="font:vazirmatn_bold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/vazirmatn_bold.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1146899894)
internal val Res.font.vazirmatn_medium: FontResource by
lazy {
    FontResource(
      id="font:vazirmatn_medium",
      items = setOf(
        ResourceItem(setOf(), MD + "font/vazirmatn_medium.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1181805955)
internal val Res.font.vazirmatn_regular: FontResource by
lazy {
    FontResource(
      id="font:vazirmatn_regular",
      items = setOf(
        ResourceItem(setOf(), MD + "font/vazirmatn_regular.ttf", -1, -1),
      )
    )
  }

@delegate:ResourceContentHash(hash = 1474297872)
internal val Res.font.vazirmatn_semibold: FontResource by
lazy {
    // Path example: MD plus "font/vazirmatn_semibold.ttf" gives the full path under
    // composeResources that the resource reader is handed.
    FontResource(
      id="font:vazirmatn_semibold",
      items = setOf(
        ResourceItem(setOf(), MD + "font/vazirmatn_semibold.ttf", -1, -1),
      )
    )
  }
