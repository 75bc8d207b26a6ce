/*
 * Holds a shared no-op RowScope content lambda for row slots that need no children.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsBentoKitKt {
  /** Пустое содержимое строки. */
  val emptyRowContent: @Composable RowScope.() -> Unit = {
  }
}
