/*
 * Small pieces several screens share in every design: a country badge, a blob that morphs between
 * two polygons, a plain note, a labelled drop-down picker, and the back button of stacked pages
 * with the composition local that carries its action.
 */
package dev.rennelia.zedsecure.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.toPath
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import dev.rennelia.zedsecure.ui.theme.readableOn

/**
 * A square badge for a two-letter country [code]: the letters on a colour picked from the code, so
 * each country keeps its own colour.
 */
@Composable
fun FlagBadge(code: String, size: Dp = 20.dp, modifier: Modifier = Modifier) {
    val fill = countryColor(code)
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size / 4))
            .background(fill),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            code.uppercase().take(2),
            color = readableOn(fill),
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.42f).sp,
            maxLines = 1,
        )
    }
}

/** A stable colour for a country code: the hue comes from its letters. */
internal fun countryColor(code: String): Color {
    val up = code.uppercase()
    val hue = up.fold(7) { acc, ch -> acc * 31 + ch.code }.mod(360).toFloat()
    return Color.hsl(hue, 0.55f, 0.45f)
}

/**
 * A blob filled with [brush] whose outline is [shapeA] at progress 0 and [shapeB] at 1, morphing
 * smoothly between them; [content] sits centred on it.
 */
@Composable
fun MorphingBlob(
    progress: Float,
    brush: Brush,
    shapeA: RoundedPolygon,
    shapeB: RoundedPolygon,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val morph = remember(shapeA, shapeB) { Morph(shapeA.normalized(), shapeB.normalized()) }
    Box(
        modifier.drawWithCache {
            // The morph path is laid out on a unit square; it is scaled to this box.
            val path = morph.toPath(progress.coerceIn(0f, 1f), Path())
            path.transform(Matrix().apply { scale(size.width, size.height) })
            onDrawBehind { drawPath(path, brush) }
        },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** A plain block of explanatory text. */
@Composable
fun NoteText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) {
    Text(text, modifier, color = color, style = style)
}

/**
 * A read-only field labelled [label] that opens a menu of [options] (value to shown text); picking
 * one calls [onSelected] with its value. A [selected] value missing from the options shows as is.
 */
@Composable
fun <T> PickerField(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    val shown = options.firstOrNull { it.first == selected }?.second ?: selected.toString()
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        open = false
                        onSelected(value)
                    },
                )
            }
        }
    }
}

/** The back action of the page on top, or null on a root page. */
val localPageBack: ProvidableCompositionLocal<(() -> Unit)?> = staticCompositionLocalOf { null }

/** Gives the pages inside [content] a back action. */
@Composable
fun ProvidePageBack(onBack: () -> Unit, content: @Composable () -> Unit) {
    CompositionLocalProvider(localPageBack provides onBack, content = content)
}

/** A back arrow for a stacked page; draws nothing when no back action is provided. */
@Composable
fun PageBackButton(modifier: Modifier = Modifier) {
    val back = localPageBack.current ?: return
    IconButton(onClick = back, modifier = modifier) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
    }
}
