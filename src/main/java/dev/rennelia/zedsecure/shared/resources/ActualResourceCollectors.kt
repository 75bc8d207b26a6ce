/*
 * Builds one lookup table per resource kind the first time it is read, mapping a bare resource
 * name to its descriptor, and exposes each table through an extension property on Res. Each lazy
 * block starts with an empty mutable map, hands it to collector functions that fill it with put
 * calls, and then returns that same map. The drawable, string and font tables rely on those
 * collectors. The string-array and plural tables have none, so they stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package dev.rennelia.zedsecure.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built once, on the first read of Res.allDrawableResources. Kotlin's default lazy is
 * synchronized, so concurrent first reads still run the collector only once.
 */
private val allDrawableResourceMap: Map<String, DrawableResource> by lazy {
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      map
    }

internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourceMap

/**
 * The collectors run in name-sort order (0, 10 to 19, then 1 to 9). That order matters only if two
 * of them put the same key, because the later put replaces the earlier one.
 */
private val allStringResourceMap: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
      _collectCommonMainString0Resources(map)
      _collectCommonMainString10Resources(map)
      _collectCommonMainString11Resources(map)
      _collectCommonMainString12Resources(map)
      _collectCommonMainString13Resources(map)
      _collectCommonMainString14Resources(map)
      _collectCommonMainString15Resources(map)
      _collectCommonMainString16Resources(map)
      _collectCommonMainString17Resources(map)
      _collectCommonMainString18Resources(map)
      _collectCommonMainString19Resources(map)
      _collectCommonMainString1Resources(map)
      _collectCommonMainString2Resources(map)
      _collectCommonMainString3Resources(map)
      _collectCommonMainString4Resources(map)
      _collectCommonMainString5Resources(map)
      _collectCommonMainString6Resources(map)
      _collectCommonMainString7Resources(map)
      _collectCommonMainString8Resources(map)
      _collectCommonMainString9Resources(map)
      map
    }

internal val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourceMap

/**
 * No collector fills this map, so every key lookup on Res.allStringArrayResources returns null;
 * the plural table below behaves the same way.
 */
private val allStringArrayResourceMap: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      map
    }

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourceMap

private val allPluralStringResourceMap: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      map
    }

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourceMap

private val allFontResourceMap: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectCommonMainFont0Resources(map)
      map
    }

internal val Res.allFontResources: Map<String, FontResource>
  get() = allFontResourceMap
