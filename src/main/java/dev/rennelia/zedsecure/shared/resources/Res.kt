/*
 * Res is the root for resource access: readBytes and getUri put the shared composeResources prefix
 * before a relative path, and the nested objects serve as receivers for per-kind extension
 * properties.
 */
@file:OptIn(InternalResourceApi::class)

package dev.rennelia.zedsecure.shared.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/dev.rennelia.zedsecure.shared.resources/$path")
  fun getUri(path: String): String = getResourceUri("composeResources/dev.rennelia.zedsecure.shared.resources/$path")

  object drawable

  object string

  object array

  object plurals

  object font
}
