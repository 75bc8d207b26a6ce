/*
 * Builds the About settings page. It shows a hero card with the app name, version and credit line,
 * then two groups of menu rows that each pass a fixed link to the platform's URI opener, then a
 * closing footnote. AboutPage reads the platform from a composition local and fills
 * SettingsPageScaffold from top to bottom. AboutHero and AboutFootnote pick their look by testing
 * Glass.active first, then Bento.active, and otherwise use Material theme styling. All three hero
 * variants get the same three strings, which are resolved once in AboutHero.
 */
package dev.rennelia.zedsecure.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.platform.AppInfo
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.about_built_on
import dev.rennelia.zedsecure.shared.resources.about_community
import dev.rennelia.zedsecure.shared.resources.about_github
import dev.rennelia.zedsecure.shared.resources.about_license
import dev.rennelia.zedsecure.shared.resources.about_source_app
import dev.rennelia.zedsecure.shared.resources.about_source_body
import dev.rennelia.zedsecure.shared.resources.about_source_lib
import dev.rennelia.zedsecure.shared.resources.about_source_title
import dev.rennelia.zedsecure.shared.resources.about_source_xray
import dev.rennelia.zedsecure.shared.resources.about_telegram
import dev.rennelia.zedsecure.shared.resources.about_version
import dev.rennelia.zedsecure.shared.resources.app_name
import dev.rennelia.zedsecure.shared.resources.ic_zed_mark
import dev.rennelia.zedsecure.shared.resources.settings_about
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.bento.BentoCard
import dev.rennelia.zedsecure.ui.bento.BentoToneKind
import dev.rennelia.zedsecure.ui.bento.BentoType
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassType
import dev.rennelia.zedsecure.ui.glass.GlassZMark
import dev.rennelia.zedsecure.ui.glass.glassCell
import dev.rennelia.zedsecure.ui.glass.glassHighlight
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * These are the link targets opened by the menu rows below. Each row's subtitle is a separate
 * literal, so changing a target here does not change the text shown under that row.
 */
private const val TELEGRAM_URL = "https://t.me/example_channel"
private const val GITHUB_URL = "https://github.com/example-org"
internal const val APP_SOURCE_URL = "https://github.com/example-org/ZedSecure"
private const val XRAY_SOURCE_URL = "https://github.com/example-org/Xray-core"
private const val LIB_SOURCE_URL = "https://github.com/example-org/AndroidLibXrayLite"
private const val LICENSE_URL = "https://github.com/example-org/ZedSecure/blob/main/LICENSE"

@Composable
fun AboutPage(contentPadding: PaddingValues, modifier: Modifier) {
    // The platform is read once per composition so the click lambdas below can key their remember
    // on it. If a different platform instance arrives, the lambdas are rebuilt and call the new
    // instance.
    val platform = LocalPlatform.current
    SettingsPageScaffold(
        title = stringResource(Res.string.settings_about),
        contentPadding = contentPadding,
        modifier = modifier,
        art = SettingsArts.about,
    ) {
        AboutHero()

        SettingsGroup(title = stringResource(Res.string.about_community)) {
            // remember(platform) keeps the same lambda instance across recompositions while the
            // platform is unchanged, so the row is not handed a new onClick function on every
            // pass.
            SettingsMenuRow(
                title = stringResource(Res.string.about_telegram),
                subtitle = "t.me/example_channel",
                leading = SettingsArts.telegram,
                onClick = remember(platform) { { platform.openUri(TELEGRAM_URL) } },
            )
            SettingsMenuRow(
                title = stringResource(Res.string.about_github),
                subtitle = "github.com/example-org",
                leading = SettingsArts.gitHub,
                onClick = remember(platform) { { platform.openUri(GITHUB_URL) } },
            )
        }

        // The source group follows the same pattern as the community group: a localised title, a
        // literal subtitle, leading art and a remembered opener per row.
        SettingsGroup(title = stringResource(Res.string.about_source_title)) {
            SettingsMenuRow(
                title = stringResource(Res.string.about_source_app),
                subtitle = "github.com/example-org/ZedSecure",
                leading = SettingsArts.appSource,
                onClick = remember(platform) { { platform.openUri(APP_SOURCE_URL) } },
            )
            SettingsMenuRow(
                title = stringResource(Res.string.about_source_xray),
                subtitle = "github.com/example-org/Xray-core",
                leading = SettingsArts.core,
                onClick = remember(platform) { { platform.openUri(XRAY_SOURCE_URL) } },
            )
            SettingsMenuRow(
                title = stringResource(Res.string.about_source_lib),
                subtitle = "github.com/example-org/AndroidLibXrayLite",
                leading = SettingsArts.singBox,
                onClick = remember(platform) { { platform.openUri(LIB_SOURCE_URL) } },
            )
            // This subtitle is the license identifier, not a shortened link, so it shows something
            // other than the address in LICENSE_URL.
            SettingsMenuRow(
                title = stringResource(Res.string.about_license),
                subtitle = "AGPL-3.0",
                leading = SettingsArts.license,
                onClick = remember(platform) { { platform.openUri(LICENSE_URL) } },
            )
        }

        // The footnote string is resolved here and passed in, so AboutFootnote only has to style a
        // plain Text.
        AboutFootnote(stringResource(Res.string.about_source_body))
    }
}

// the artwork varies per design system.
@Composable
private fun AboutHero() {
    val name = stringResource(Res.string.app_name)
    // The version resource is a format string that takes AppInfo.versionName as its argument. For
    // example, with versionName "1.2.0", a template such as "Version %1$s" would render "Version
    // 1.2.0".
    val version = stringResource(Res.string.about_version, AppInfo.versionName)
    val builtOn = stringResource(Res.string.about_built_on)
    // The order of the checks matters: Glass is tested before Bento, so GlassHero renders when
    // both are active. PixelHero renders only when neither is active.
    when {
        Glass.active -> GlassHero(name, version, builtOn)
        Bento.active -> BentoHero(name, version, builtOn)
        else -> PixelHero(name, version, builtOn)
    }
}

/** A glossy accent tile carrying the Z mark, then the stacked credit. */
@Composable
private fun GlassHero(name: String, version: String, builtOn: String) {
    val c = Glass.colors
    // This one shape is shared by the shadow, clip and highlight below so all three follow the
    // same 26 dp corners. The outer card builds its own identical shape.
    val tile = RoundedCornerShape(26.dp)
    // The outer padding comes before glassCell, so the 16/8 dp margin sits outside the cell
    // background. The 20/24 dp padding after it insets the content inside the cell.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .glassCell(c, RoundedCornerShape(26.dp))
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .shadow(14.dp, tile, clip = false, ambientColor = Color(0xFFC7F24E).copy(alpha = 0.5f), spotColor = Color(0xFFC7F24E).copy(alpha = 0.5f))
                .clip(tile)
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xFFDDFB86),
                        0.6f to Color(0xFFC7F24E),
                        1f to Color(0xFFB6E23B),
                    ),
                )
                .glassHighlight(tile, Color.White.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            // A 62 dp mark centred in the 96 dp tile leaves 17 dp of margin on every side, since
            // (96 - 62) / 2 = 17.
            GlassZMark(Color(0xFF15170B), Modifier.size(62.dp))
        }
        // This is a fixed 6 dp spacer. Together with the 6 dp spacedBy gap on each side of it, it
        // puts 18 dp between the tile and the name.
        Box(Modifier.size(6.dp))
        // The title2 style is overridden to 26 sp bold on a 31 sp line height, so only the font
        // family and other base attributes come from GlassType.
        Text(name, color = c.label, style = GlassType.title2.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 31.sp))
        Text(version, color = c.label2, style = GlassType.headline)
        Text(builtOn, color = c.label3, textAlign = TextAlign.Center, style = GlassType.footnote)
    }
}

/** A stage tile carrying the Z mark on a nine-sided cookie, stacked credit under it. */
@Composable
private fun BentoHero(name: String, version: String, builtOn: String) {
    val c = Bento.colors
    // The card tone comes from the Stage kind, and the Text colours below look up the same tone
    // again, so changing the kind here alone would let the text and card colours drift apart.
    BentoCard(
        tone = c.tone(BentoToneKind.Stage),
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth(),
        decoration = MaterialShapes.Cookie9Sided,
        decorationSize = 220.dp,
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription marks the image as decorative for accessibility services, so
        // the name text below carries the meaning.
        Image(
            painter = painterResource(Res.drawable.ic_zed_mark),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        // The three texts use the Stage tone's content colour at full, 0.86 and 0.72 alpha, so the
        // version and credit fade step by step below the name.
        Text(name, color = c.tone(BentoToneKind.Stage).content, style = BentoType.display)
        Text(version, color = c.tone(BentoToneKind.Stage).content.copy(alpha = 0.86f), style = BentoType.rowTitle)
        Text(builtOn, color = c.tone(BentoToneKind.Stage).content.copy(alpha = 0.72f), style = BentoType.body)
    }
}

@Composable
private fun PixelHero(name: String, version: String, builtOn: String) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(32.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark is clipped to 24 dp corners at 92 dp and has no background of its own, unlike
        // the Glass tile. Only the drawable's pixels show inside the rounded shape.
        Image(
            painter = painterResource(Res.drawable.ic_zed_mark),
            contentDescription = null,
            modifier = Modifier.size(92.dp).clip(RoundedCornerShape(24.dp)),
        )
        // As in the Glass hero, this spacer plus the two 6 dp spacedBy gaps opens 18 dp between
        // the image and the name.
        Box(Modifier.size(6.dp))
        Text(name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMediumEmphasized)
        // The version is drawn in the primary colour so it stands out from the onSurface name and
        // the onSurfaceVariant credit.
        Text(version, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        Text(
            builtOn,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun AboutFootnote(text: String) {
    // The footnote spans the full width with 32 dp of side padding, which is wider than the 16 dp
    // margin the hero cards use.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 10.dp),
        color = when {
            // The colour and the style each repeat AboutHero's Glass-then-Bento precedence in
            // their own when. A new design system needs a branch in both, or the colour and type
            // scale will come from different systems.
            Glass.active -> Glass.colors.label3
            Bento.active -> Bento.colors.muted
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = when {
            Glass.active -> GlassType.footnote
            Bento.active -> BentoType.body
            else -> MaterialTheme.typography.bodySmall
        },
    )
}
