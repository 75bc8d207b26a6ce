/*
 * Renders a search field inside a glass capsule. It reads and writes the query through the shared
 * GlassSearchState, so the typed text, the placeholder and the clear button all follow one value.
 * When the capsule first appears it asks for keyboard focus. The keyboard's search action only
 * drops focus and leaves the query unchanged. The clear button shows only while the query has
 * text, and resetting the query to empty brings the placeholder back.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_clear
import dev.rennelia.zedsecure.shared.resources.action_search
import org.jetbrains.compose.resources.stringResource

/** Glass search pill: a focused query field with a placeholder and a clear button while the query is non-empty. */
@Composable
private fun SearchCapsule(
    search: GlassSearchState,
    backdrop: Backdrop,
    tilt: State<Float>,
    modifier: Modifier,
) {
    val colors = Glass.colors
    // remember keeps one FocusRequester across recompositions, so the requester stays tied to the
    // field it is attached to below.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val placeholder = stringResource(Res.string.action_search)

    // The Unit key means focus is requested once, when the capsule enters composition, and not on
    // every recomposition; runCatching swallows any exception requestFocus throws, such as when
    // the requester is not attached yet.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }

    // The glass chrome comes before padding in the chain, so the background covers the whole
    // capsule and not just the padded content; the height comes from the caller's modifier through
    // fillMaxHeight.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .glassChrome(colors, GlassShapes.capsule, backdrop, tilt = tilt)
            .padding(start = 18.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no description; the text field below carries the
        // search label for accessibility.
        Icon(
            imageVector = GlassIcons.search,
            contentDescription = null,
            tint = colors.label2,
            modifier = Modifier.size(21.dp),
        )
        // weight(1f) gives the field all the width left after the icon and the optional clear
        // button, so the field shrinks when the button appears.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn under the field in the same Box and shows only for an empty
            // query: "" shows it, "a" hides it.
            if (search.query.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.label2,
                    style = GlassType.body(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The field's semantics keep the placeholder text as its label, so screen readers
            // still name the field after the visible placeholder is gone.
            BasicTextField(
                value = search.query,
                onValueChange = { search.query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .semantics { contentDescription = placeholder },
                textStyle = GlassType.body().copy(color = colors.label),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.tint),
            )
        }
        if (search.query.isNotEmpty()) {
            // This source is remembered inside the conditional, so it leaves composition when the
            // query empties and a new one is made when text returns.
            val interactionSource = remember { MutableInteractionSource(); }
            // The 44dp circle is the touch target and the 22dp disk inside is what shows; clip
            // comes before clickable so presses are bounded to the circle, and the null indication
            // means no ripple is drawn.
            val semanticsModifier = Modifier.Companion
                .size(44.dp)
                .clip(CircleShape)
                .semantics { role = Role.Button }
                .clickable(interactionSource, null, role = Role.Button, onClick = { search.query = "" })
            Box(modifier = semanticsModifier, contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(colors.label3),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph's tint contrasts with the label3 disk: black in the dark theme,
                    // white otherwise.
                    Icon(
                        imageVector = GlassIcons.close,
                        contentDescription = stringResource(Res.string.action_clear),
                        modifier = Modifier.size(12.dp),
                        tint = if (colors.dark) Color.Black else Color.White,
                    )
                }
            }
        }
    }
}
