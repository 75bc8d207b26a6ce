/*
 * Home-screen pieces: a text that animates its digits, a helper that makes digits fixed-width, and
 * small private blocks for a fault banner, the local proxy label and a scrollable note. The
 * animated text splits its string into alternating digit and non-digit runs. Each digit run goes
 * into its own animated slot, and the other runs are plain text that resize smoothly. The width
 * helper uses the same run split, so a digit run keeps the same character widths as its value
 * changes.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.core.ConnectionFault
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.home_local_proxy
import dev.rennelia.zedsecure.ui.components.NoteText
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import org.jetbrains.compose.resources.stringResource

@Composable
fun RollingText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    val roll = MaterialTheme.motionScheme.fastSpatialSpec<IntOffset>() // motion for the number roll
    val digitStyle = remember(style) { style.copy(fontFeatureSettings = "tnum") } // tabular digits on the given style
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { // keep digit order left-to-right under RTL
        Row(modifier, verticalAlignment = Alignment.CenterVertically) { // digits roll, the rest stays
            // Example: "v2.10" gives ("v",false), ("2",true), (".",false), ("10",true). The list
            // is rebuilt only when text changes.
            val runs = remember(text) { buildList { // split into non-digit / digit runs
                var i = 0
                while (i < text.length) {
                    // j starts at i+1, so every run has at least one character and the loop always
                    // moves forward. An empty text gives no runs and an empty Row.
                    val d = text[i].isDigit(); var j = i + 1; while (j < text.length && text[j].isDigit() == d) j++ // take the run
                    add(Pair(text.substring(i, j), d)); i = j
                }
            } }
            // Slots are matched by run index k, as is the label. If the run pattern changes, for
            // example "9 ms" becoming "v9 ms", every later run moves to a different slot.
            runs.forEachIndexed { k, (seg, isDigit) ->
                if (isDigit) {
                    AnimatedContent( // each digit run rolls vertically
                        targetState = seg, contentKey = { it.length }, transitionSpec = { slideInVertically(roll) { it } togetherWith slideOutVertically(roll) { -it } }, label = "roll$k", // remounts when the run's digit count changes
                        contentAlignment = Alignment.CenterStart,
                    ) { s -> Text(tabularDigits(s), color = color, style = digitStyle, maxLines = 1) } // constant layout width across s
                } else Text(seg, color = color, style = style, maxLines = 1, modifier = Modifier.animateContentSize())
            }
        }
    }
}

/** Builds [text] with tabular figures applied to its digit runs. */
fun tabularDigits(text: String): AnnotatedString = buildAnnotatedString {
    // The run split is the same as in RollingText. Here it drives span ranges instead of separate
    // composables.
    var i = 0
    while (i < text.length) {
        val d = text[i].isDigit(); var j = i + 1; while (j < text.length && text[j].isDigit() == d) j++ // take the run
        val s = length
        append(text, i, j)
        if (d) addStyle(SpanStyle(fontFeatureSettings = "tnum"), s, length) // digits tabular, the rest natural
        i = j
    }
}

/** Fault banner shown in the home screen's animated slot, if there is a fault. */
@Composable
private fun AnimatedVisibilityScope.PixelHomeFault(health: ConnectionFault?, onShowLogs: () -> Unit) {
    // A null health shows nothing, so the animated slot stays empty.
    health?.let {
        Box(Modifier.padding(horizontal = 16.dp)) {
            FaultBanner(it, true, onShowLogs)
        }
    }
}

/** Single-line label with the local proxy address. */
@Composable
private fun PixelHomeLocalProxy(localProxyAddress: String, cs: ColorScheme) {
    // The address is formatted into the string resource's argument. maxLines keeps a long address
    // from wrapping the row.
    Text(
        stringResource(Res.string.home_local_proxy, localProxyAddress),
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = cs.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        maxLines = 1,
    )
}

/** Scrollable note, capped in height. */
@Composable
private fun PixelHomeLockedNote(cs: ColorScheme, noteScroll: ScrollState, lockedNote: String) {
    // heightIn comes before the scroll, so the note grows up to 140dp and then scrolls inside that
    // box. The scroll position comes from the caller's noteScroll, not from state created here.
    NoteText(
        lockedNote,
        Modifier.fillMaxWidth().heightIn(max = 140.dp).appVerticalScroll(noteScroll).padding(horizontal = 16.dp, vertical = 12.dp),
        MaterialTheme.typography.bodyMedium,
        cs.onSurfaceVariant,
    )
}
