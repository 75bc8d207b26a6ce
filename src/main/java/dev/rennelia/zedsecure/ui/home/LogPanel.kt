/*
 * The log panel of the logs tab: every row LogBus holds (the app's own lines and the running
 * core's output), oldest first, each with its time, level and source, kept scrolled to the newest
 * row as lines arrive. With actions shown, a row above the list copies the whole log to the
 * clipboard or clears it.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.core.LogBus
import dev.rennelia.zedsecure.core.LogEntry
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_clear
import dev.rennelia.zedsecure.shared.resources.action_copy
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the [LogBus] rows. [showActions] adds the copy and clear buttons; [compact] uses a smaller
 * type size for a short panel.
 */
@Composable
fun LogPanel(modifier: Modifier = Modifier, showActions: Boolean = true, compact: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    val entries by LogBus.entries.collectAsState()
    val list = rememberLazyListState()
    // Follow the newest row whenever one arrives.
    LaunchedEffect(entries.size) {
        if (entries.isNotEmpty()) list.scrollToItem(entries.lastIndex)
    }
    Column(modifier) {
        if (showActions) {
            val platform = LocalPlatform.current
            val copiedText = stringResource(Res.string.copied)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${entries.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp),
                )
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = {
                        platform.copyToClipboard(entries.joinToString("\n") { logLine(it) })
                        platform.toast(copiedText)
                    },
                    enabled = entries.isNotEmpty(),
                ) { Text(stringResource(Res.string.action_copy)) }
                TextButton(onClick = { LogBus.clear() }, enabled = entries.isNotEmpty()) {
                    Text(stringResource(Res.string.action_clear))
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = MaterialTheme.shapes.large,
            color = cs.surfaceContainerHigh,
        ) {
            SelectionContainer {
                LazyColumn(
                    state = list,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    itemsIndexed(entries) { _, entry ->
                        Text(
                            logLine(entry),
                            color = levelColor(entry.level, cs.onSurface, cs.error, cs.tertiary),
                            fontFamily = FontFamily.Monospace,
                            fontSize = if (compact) 10.sp else 12.sp,
                            lineHeight = if (compact) 13.sp else 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/** One row as text: time, level, source and the line. */
private fun logLine(entry: LogEntry): String =
    "${TIME.format(Date(entry.time))} ${entry.level} ${entry.source.name.first()} ${entry.text}"

/** Errors in the error colour, warnings in the tertiary colour, the rest plain. */
private fun levelColor(level: Char, plain: Color, error: Color, warn: Color): Color = when (level) {
    'E', 'F' -> error
    'W' -> warn
    else -> plain
}

private val TIME = SimpleDateFormat("HH:mm:ss", Locale.US)
