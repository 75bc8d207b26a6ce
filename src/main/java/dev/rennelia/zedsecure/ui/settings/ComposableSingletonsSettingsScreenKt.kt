/*
 * Holds composable lambdas for the settings screen that are each built once and kept in this
 * object, so callers pass the same instance on every recomposition instead of creating a new one.
 * Each property wraps its content with composableLambdaInstance, using a fixed integer key and
 * false for the tracked flag, then casts the result to its function type. The lambdas that take no
 * arguments draw a busy indicator or an info row filled from a title and body string pair. The
 * lambdas that take a Color hand their work to the INSTANCE of a named lambda object. Setters are
 * private, so only this object can reassign them.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.auto_how_body
import dev.rennelia.zedsecure.shared.resources.auto_how_title
import dev.rennelia.zedsecure.shared.resources.dns_protocols_about_body
import dev.rennelia.zedsecure.shared.resources.dns_protocols_about_title
import dev.rennelia.zedsecure.ui.glass.GlassBusy
import org.jetbrains.compose.resources.stringResource

internal object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Calls SettingsBusyIndicator with no arguments and captures nothing, so one shared instance can
   * serve every caller.
   */
  internal var `lambda$1052192635`: @Composable () -> Unit =
    composableLambdaInstance(1052192635, false, @Composable {
      SettingsBusyIndicator()
    }) as @Composable () -> Unit
    private set

  /**
   * Has the same shape as the busy indicator above but renders GlassBusy.
   */
  internal var `lambda$-1410748609`: @Composable () -> Unit =
    composableLambdaInstance(-1410748609, false, @Composable {
      GlassBusy()
    }) as @Composable () -> Unit
    private set

  /**
   * The two stringResource calls run inside the composable block, so the strings are looked up
   * during composition and not when this object is initialized.
   */
  internal var `lambda$-525734882`: @Composable () -> Unit =
    composableLambdaInstance(-525734882, false, @Composable {
      SettingsInfoRow(
        stringResource(Res.string.dns_protocols_about_title),
        stringResource(Res.string.dns_protocols_about_body),
      )
    }) as @Composable () -> Unit
    private set

  /**
   * Follows the same pattern for the auto_how pair, passing the title first and the body second,
   * as in the row above.
   */
  internal var `lambda$1792393099`: @Composable () -> Unit =
    composableLambdaInstance(1792393099, false, @Composable {
      SettingsInfoRow(
        stringResource(Res.string.auto_how_title),
        stringResource(Res.string.auto_how_body),
      )
    }) as @Composable () -> Unit
    private set

  /**
   * Receives a Color from the caller. The behaviour comes from the referenced INSTANCE object
   * rather than an inline block, and the cast fixes the type to (Color) -> Unit.
   */
  internal var `lambda$726035362`: @Composable (Color) -> Unit =
    composableLambdaInstance(726035362, false, `ComposableSingletons$SettingsScreenKt$lambda$726035362$1`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$-421851430`: @Composable (Color) -> Unit =
    composableLambdaInstance(-421851430, false, `ComposableSingletons$SettingsScreenKt$5`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$2119792395`: @Composable (Color) -> Unit =
    composableLambdaInstance(2119792395, false, `ComposableSingletons$SettingsScreenKt$lambda$2119792395$1`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$-31373886`: @Composable (Color) -> Unit =
    composableLambdaInstance(-31373886, false, `ComposableSingletons$SettingsScreenKt$4`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$-1487786941`: @Composable (Color) -> Unit =
    composableLambdaInstance(-1487786941, false, `ComposableSingletons$SettingsScreenKt$2`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$1350767300`: @Composable (Color) -> Unit =
    composableLambdaInstance(1350767300, false, `ComposableSingletons$SettingsScreenKt$lambda$1350767300$1`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$-105645755`: @Composable (Color) -> Unit =
    composableLambdaInstance(-105645755, false, `ComposableSingletons$SettingsScreenKt$1`.INSTANCE) as @Composable (Color) -> Unit
    private set

  /**
   * Each Color slot passes its own key to composableLambdaInstance. The key is what identifies the
   * lambda there, not the property name.
   */
  internal var `lambda$-1858281087`: @Composable (Color) -> Unit =
    composableLambdaInstance(-1858281087, false, `ComposableSingletons$SettingsScreenKt$3`.INSTANCE) as @Composable (Color) -> Unit
    private set

  internal var `lambda$1799811576`: @Composable (Color) -> Unit =
    composableLambdaInstance(1799811576, false, `ComposableSingletons$SettingsScreenKt$lambda$1799811576$1`.INSTANCE) as @Composable (Color) -> Unit
    private set
}
