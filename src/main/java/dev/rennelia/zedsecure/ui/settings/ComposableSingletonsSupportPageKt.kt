/*
 * Keeps two fixed composable blocks for the support page: an intro row made of a favourite icon
 * and a text, and a copy icon. Both are built once through composableLambdaInstance with fixed
 * keys and no captured values, so the same instance is reused on every recomposition.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_copy
import dev.rennelia.zedsecure.shared.resources.ic_content_paste
import dev.rennelia.zedsecure.shared.resources.ic_favorite
import dev.rennelia.zedsecure.shared.resources.support_intro
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$SupportPageKt` {
  internal var `lambda$1610240935`: @Composable () -> Unit =
    composableLambdaInstance(1610240935, false, @Composable {
      // Pads 16dp on every side and puts 14dp between the icon and the text. Centring vertically
      // lines the 28dp icon up with the middle of the text, even when the text wraps onto several
      // lines.
      Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          painter = painterResource(Res.drawable.ic_favorite),
          contentDescription = null,
          modifier = Modifier.size(28.dp),
        )
        Text(
          text = stringResource(Res.string.support_intro),
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }) as @Composable () -> Unit
    private set

  internal var `lambda$640652744`: @Composable () -> Unit =
    composableLambdaInstance(640652744, false, @Composable {
      // Unlike the favourite icon, this one gets the action_copy string as its content
      // description, so assistive services announce it. With no size modifier, Icon's default size
      // applies.
      Icon(
        painter = painterResource(Res.drawable.ic_content_paste),
        contentDescription = stringResource(Res.string.action_copy),
      )
    }) as @Composable () -> Unit
    private set
}
