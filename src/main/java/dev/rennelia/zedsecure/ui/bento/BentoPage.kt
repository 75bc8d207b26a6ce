/*
 * Draws the top of a Bento page and the labels that head its item groups. The header first shows a
 * back button when the page supplies one. Without art it shows a plain title with an optional
 * subtitle. With art it shows a tinted hero card whose colors, background motif and badge all come
 * from the art's key. An optional ScrollState adds extra rotation to the motif and the badge, so
 * they turn as the page scrolls.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.ui.components.localPageBack
import dev.rennelia.zedsecure.ui.settings.SettingsArt
import dev.rennelia.zedsecure.ui.settings.sharedArt

/** Page header. Plain → big title; art → hero card with the art's motif as background.
 *  [scroll] turns the motif and the badge as the page scrolls; null keeps them at rest. */
@Composable
internal fun BentoPageHeader(
    title: String,
    subtitle: String?,
    art: SettingsArt?,
    modifier: Modifier = Modifier,
    scroll: ScrollState? = null,
) {
    val c = Bento.colors
    val back = localPageBack.current
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = BentoMetrics.gutter),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The back button appears only when localPageBack provides a handler for this composition;
        // when it is null the header starts with the title.
        if (back != null) BentoBackButton(back)
        if (art == null) {
            Text(title, color = c.ink, style = BentoType.display, modifier = Modifier.padding(horizontal = 4.dp))
            // A null, empty or whitespace-only subtitle is skipped entirely rather than leaving an
            // empty text line.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = c.muted, style = BentoType.body, modifier = Modifier.padding(horizontal = 4.dp))
        } else {
            val prominent = BentoTiles.isProminent(art.key)
            val tone = c.tone(BentoTiles.toneOf(art.key))
            // Prominent keys get a lime badge; the others invert the tone, so the badge sits as
            // tone.content on the card's tone.container background.
            val badgeContainer = if (prominent) c.lime else tone.content
            val badgeContent = if (prominent) c.onLime else tone.container
            // Extra rotation in degrees, proportional to the scroll offset.
            val spin = (scroll?.value ?: 0) * 0.12f
            // With scroll at 100, spin is 12, so the motif is drawn at 30 degrees and the badge at
            // 24; with no scroll state they rest at 18 and 12.
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 148.dp)
                    .clip(BentoShapes.hero)
                    .background(tone.container)
                    .bentoMotif(
                        art.shape, tone.content,
                        170.dp, 18f + spin,
                        Bento.prefs.motifs, 0.1f,
                        36.dp, 44.dp,
                    ),
            ) {
                // Children that read LocalContentColor, such as the index and the badge icon, then
                // take the card's foreground tone.
                CompositionLocalProvider(LocalContentColor provides tone.content) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            // The ordinal index shows only when the indexes preference is on; the
                            // weighted Spacer keeps the badge at the right edge either way.
                            if (Bento.prefs.indexes) BentoIndex(BentoTiles.ordinalOf(art.key), tone.content)
                            Spacer(Modifier.weight(1f))
                            BentoBadge(art.shape, badgeContainer, badgeContent, art.icon, 48.dp, Modifier.sharedArt(art), 12f + spin)
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Titles longer than 18 characters drop from 36sp to 28sp, so a
                            // 20-character title renders at 28sp; either size is capped at two
                            // lines with an ellipsis.
                            Text(
                                title, color = tone.content,
                                style = BentoType.title(if (title.length > 18) 28.sp else 36.sp),
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            if (!subtitle.isNullOrBlank()) {
                                // The subtitle is drawn at 82% alpha of the card tone and cut to
                                // three lines.
                                Text(
                                    subtitle, color = tone.content.copy(alpha = 0.82f), style = BentoType.body,
                                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Section label shown above a group of items. */
@Composable
internal fun BentoGroupLabel(title: String, modifier: Modifier = Modifier) =
    BentoCaption(title, modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 4.dp))
