/*
 * Draws the app's floating glass bottom tab bar, which switches between a full tab row, a
 * minimized form and a search form. The mode is derived on every recomposition from the search
 * state and the minimized flag, and AnimatedContent animates each change of mode. The bar is
 * padded above the navigation bar or keyboard, whichever is taller. The private circle helpers
 * build round buttons whose diameter equals the bar height, so they line up with the bar.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.BackdropEffectScope
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import com.kyant.backdrop.isRenderEffectSupported
import com.kyant.backdrop.shadow.Shadow
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_clear
import dev.rennelia.zedsecure.shared.resources.action_search
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.onboarding.TourTargets
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

/**
 * A static local with a null default, so any reader outside a provider gets null and must handle
 * it; changing the provided value recomposes the whole subtree beneath the provider.
 */
internal val LocalGlassSearch = staticCompositionLocalOf<GlassSearchState?> { null }

/** Height of the tab bar and diameter of its circle buttons. */
val GlassTabBarHeight: Dp = 62.dp

/** Margin between the floating bar and the bottom inset (navigation bar / keyboard). */
val GlassTabBarMargin: Dp = 22.dp

/** The three forms of the bar: the full tab row, the current-tab circle, and the search field. */
enum class BarMode { Full, Mini, Search }

/** The glass icon for each destination. */
fun glassTabIcon(destination: TopDestination): ImageVector = when (destination) {
    // Without an else branch this when must stay exhaustive, so every new TopDestination needs an
    // icon here.
    TopDestination.Home -> GlassIcons.house
    TopDestination.Servers -> GlassIcons.server
    TopDestination.Subscriptions -> GlassIcons.cloud
    TopDestination.Vault -> GlassIcons.lock
    TopDestination.SpeedTest -> GlassIcons.gauge
    TopDestination.Map -> GlassIcons.mapFill
    TopDestination.Logs -> GlassIcons.logs
    TopDestination.Routing -> GlassIcons.routing
    TopDestination.Apps -> GlassIcons.apps
    TopDestination.Settings -> GlassIcons.gear
}

/**
 * The liquid-glass tab bar. It animates between three modes:
 *  - SEARCH while the search state is active,
 *  - MINI when minimized,
 *  - FULL otherwise.
 */
@Composable
fun GlassTabBar(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop?,
    minimized: Boolean,
    onExpand: () -> Unit,
    search: GlassSearchState,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
    tilt: State<Float>? = null,
) {
    // Search takes precedence over minimized: with search active and minimized true the mode is
    // still Search.
    val mode = when {
        search.active -> BarMode.Search
        minimized -> BarMode.Mini
        else -> BarMode.Full
    }
    // Padding for the union of the navigation bar and IME insets uses the larger bottom inset;
    // with a 300dp keyboard over a 48dp bar the bar rests 322dp above the screen bottom. Height
    // comes last, so the 62dp is the height left after all padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
            .padding(start = 16.dp, end = 16.dp, bottom = GlassTabBarMargin)
            .height(GlassTabBarHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content lambda receives targetMode rather than mode, so while one mode animates into
        // another, the outgoing and incoming content each draw with their own mode.
        AnimatedContent(
            targetState = mode,
            transitionSpec = { glassTabBarContentTransform(this) },
            label = "glass-tab-mode",
        ) { targetMode ->
            tabBarContent(
                tabs = tabs,
                current = current,
                onSelect = onSelect,
                backdrop = backdrop,
                tilt = tilt,
                onOpenSearch = onOpenSearch,
                onExpand = onExpand,
                search = search,
                shown = targetMode,
            )
        }
    }
}

/** Circular glass button with the search icon. */
@Composable
private fun SearchCircle(backdrop: Backdrop?, tilt: State<Float>?, onClick: () -> Unit) {
    // Using the bar height as the diameter keeps the circle flush with the bar's top and bottom.
    GlassCircleButton(
        icon = GlassIcons.search,
        contentDescription = stringResource(Res.string.action_search),
        onClick = onClick,
        backdrop = backdrop,
        tilt = tilt,
        diameter = GlassTabBarHeight,
        iconSize = 24.dp,
    )
}

/** The current tab as a circular, tinted glass icon button. */
@Composable
private fun CurrentTabCircle(current: TopDestination, backdrop: Backdrop?, tilt: State<Float>?, onClick: () -> Unit) {
    // The icon and accessibility label come from the current destination, with the glass tint
    // marking it as selected.
    GlassCircleButton(
        icon = glassTabIcon(current),
        contentDescription = stringResource(current.labelRes),
        onClick = onClick,
        tint = Glass.colors.tint,
        backdrop = backdrop,
        tilt = tilt,
        diameter = GlassTabBarHeight,
        iconSize = 26.dp,
    )
}

/*
 * Renders a search field inside a glass capsule. It reads and writes the query through the shared
 * GlassSearchState, so the typed text, the placeholder and the clear button all follow one value.
 * When the capsule first appears it asks for keyboard focus. The keyboard's search action only
 * drops focus and leaves the query unchanged. The clear button shows only while the query has
 * text, and resetting the query to empty brings the placeholder back.
 */

/** Glass search pill: a focused query field with a placeholder and a clear button while the query is non-empty. */
@Composable
private fun SearchCapsule(
    search: GlassSearchState,
    backdrop: Backdrop?,
    tilt: State<Float>?,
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

/*
 * Composables and a transition for a glass-style tab bar. TabPill reads the theme colors, density,
 * layout direction and haptics, and remembers the press state. It works out which tab is selected
 * and passes all of this to TabPillContent inside a full-height BoxWithConstraints. TabCell draws
 * one destination, and the transform function animates content swaps.
 */

/** The selectable tabs laid out over [backdrop]; nothing is drawn when [tabs] is empty. */
@Composable
private fun TabPill(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop?,
    tilt: androidx.compose.runtime.State<Float>?,
    modifier: Modifier,
) {
    // Returning here, before any remember call, means an empty list creates no exported backdrop
    // and no press state.
    if (tabs.isEmpty()) return

    val colors = Glass.colors
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val hapticFeedback = LocalHapticFeedback.current

    // This layer backdrop is made here and passed on separately from the incoming backdrop.
    val exported = rememberLayerBackdrop()
    // Wrapping onSelect in updated state lets code that captured the state object once still call
    // the newest lambda after recomposition.
    val currentOnSelectState = rememberUpdatedState(onSelect)
    // The press flag and press x position survive recomposition. They are passed on as state
    // objects so TabPillContent can both read and write them.
    var isPressed = remember { mutableStateOf(false) }
    var pressX = remember { mutableFloatStateOf(0f) }
    // Falls back to the first tab when current is not among the tabs.
    val currentTabIndex = tabs.indexOf(current).coerceAtLeast(0)
    // The BoxWithConstraints scope is passed on as the last argument, so the content can read the
    // measured size it was given.
    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        TabPillContent(
            tabs, density, currentTabIndex, backdrop, colors, tilt, exported, rtl, currentOnSelectState, hapticFeedback,
            isPressed, pressX, current, onSelect
        )
    }
}

/** One tab cell: the destination's icon above its single-line label, both in [color]. */
@Composable
private fun RowScope.TabCell(
    dest: TopDestination,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // weight(1f) shares the row width equally among cells, so with four tabs each cell gets a
    // quarter.
    Column(
        modifier = modifier.weight(1f).fillMaxHeight().tourTarget(TourTargets.nav(dest.name)),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val icon = glassTabIcon(dest)
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(25.dp),
            tint = color,
        )

        val tabLabel = stringResource(dest.labelRes)
        val safeStyle: TextStyle = GlassType.tabLabel()

        Text(
            text = tabLabel,
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = safeStyle,
        )
    }
}

// Fade combined with a slight scale whenever the animated content changes.
private fun glassTabBarContentTransform(scope: AnimatedContentTransitionScope<*>): ContentTransform =
    (fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.9f)).togetherWith(
        fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.9f)
    )

/*
 * Helpers for a glass-style tab bar. tabBarContent lays out one of three rows depending on
 * BarMode: the full tab pill with a search button, a single circle for the current tab with the
 * search button at the far edge, or that circle beside an open search capsule. The small receiver
 * functions fill in keyboard, semantics, graphics-layer and backdrop scopes, and indexAt turns a
 * touch x-position into a tab.
 */

// Animated body of the tab bar: the full bar, the mini bar or the search field.
@Composable
private fun AnimatedContentScope.tabBarContent(
    tabs: List<TopDestination>,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
    backdrop: Backdrop?,
    tilt: State<Float>?,
    onOpenSearch: () -> Unit,
    onExpand: () -> Unit,
    search: GlassSearchState,
    shown: BarMode,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        when (shown) {
            // The pill has weight 1f, so it takes whatever width is left after the 10dp spacer and
            // the search circle.
            BarMode.Full -> {
                TabPill(
                    tabs = tabs,
                    current = current,
                    onSelect = onSelect,
                    backdrop = backdrop,
                    tilt = tilt,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                SearchCircle(backdrop, tilt, onOpenSearch)
            }

            BarMode.Mini -> {
                CurrentTabCircle(current, backdrop, tilt, onExpand)
                // This weighted spacer absorbs all free width, which pins the search circle to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                SearchCircle(backdrop, tilt, onOpenSearch)
            }

            BarMode.Search -> {
                // Leaving search closes it first, then expands the bar again.
                val expandSearch = remember(search, onExpand) { { search.close(); onExpand() } }
                CurrentTabCircle(current, backdrop, tilt, expandSearch)
                Spacer(Modifier.width(10.dp))
                SearchCapsule(search = search, backdrop = backdrop, tilt = tilt, modifier = Modifier.weight(1f))
            }
        }
    }
}

// Keyboard action of the search field: drops focus so the keyboard hides.
private fun KeyboardActionScope.clearSearchFocus(focusManager: FocusManager) {
    focusManager.clearFocus()
}

// The search field is announced by its placeholder text.
private fun SemanticsPropertyReceiver.describeSearchField(placeholder: String) {
    contentDescription = placeholder
}

private fun GlassSearchState.updateQuery(text: String) {
    // The query is written straight through with no trimming or filtering.
    query = text
}

private fun SemanticsPropertyReceiver.clearDescription() {
    contentDescription = ""
}

// Maps a touch x-position to a tab index; in RTL layouts slots count from the other edge.
internal fun indexAt(padPx: Float, tabPx: Float, tabs: List<TopDestination>, rtl: Boolean, x: Float): Int {
    // Example: padPx 8, tabPx 100, x 250 gives 242 / 100 = 2.42, truncated to slot 2. With four
    // tabs in RTL that becomes 3 - 2 = 1. Touches in the padding or past the last tab are clamped
    // to the end slots. The tabs list must not be empty, because coerceIn rejects the range 0..-1.
    val slot = ((x - padPx) / tabPx).toInt().coerceIn(0, tabs.lastIndex)
    return if (rtl) tabs.lastIndex - slot else slot
}

private fun GraphicsLayerScope.applyBarScale(barScale: State<Float>) {
    // Both axes read the same value, so the bar scales uniformly.
    scaleX = barScale.value
    scaleY = barScale.value
}

// Glass effect chain drawn behind the tab pill's platter.
private fun BackdropEffectScope.platterEffects() {
    // The effects run in the order listed, and their dp sizes become pixels through the scope's
    // density.
    vibrancy()
    blur(12.dp.toPx())
    lens(14.dp.toPx(), 26.dp.toPx())
}

/*
 * Draws a glass tab bar as a pill that fills its constraints, with one cell per destination, an
 * animated selection platter and a magnifying bubble. One pointerInput gesture loop owns all
 * touch. A press sets the shared holding flag and holdX, each move eases holdX toward the finger,
 * and crossing into a new cell calls select right away with a haptic tick. The holding flag scales
 * the bar, fades the platter, retints cells by the hovered index and shows a bubble holding a copy
 * of the row. Accessibility clicks call onSelect through each cell's semantics, because the cells
 * have no click handling of their own.
 */

// Content of the tab pill: the glass surface with the selection platter and the tab row,
// plus the bubble that follows the finger while the pill is held.
@Composable
private fun BoxWithConstraintsScope.TabPillContent(
    tabs: List<TopDestination>,
    density: Density,
    currentIndex: Int,
    backdrop: Backdrop?,
    c: GlassColors,
    tilt: State<Float>?,
    exported: LayerBackdrop,
    rtl: Boolean,
    select: State<(TopDestination) -> Unit>,
    haptics: HapticFeedback,
    holding: MutableState<Boolean>,
    holdX: MutableFloatState,
    current: TopDestination,
    onSelect: (TopDestination) -> Unit,
) {
    val pad = 4.dp
    // Read here, in the BoxWithConstraints scope, for the bubble's copy of the row further down.
    val barWidth = maxWidth
    // Each cell gets an equal share of the width inside the padding: a 300dp bar with 4 tabs gives
    // (300 - 8) / 4 = 73dp per cell.
    val tabWidth = (maxWidth - pad * 2) / tabs.size
    // Clamped to at least 1px so the position-to-index math in indexAt never gets a zero cell
    // width.
    val tabPx = with(density) { tabWidth.toPx() }.coerceAtLeast(1f)
    val padPx = with(density) { pad.toPx() }
    val widthPx = with(density) { maxWidth.toPx() }
    // At rest hover is -1, so no cell index ever equals it and only the current tab is tinted.
    val hover = if (holding.value) indexAt(padPx, tabPx, tabs, rtl, holdX.floatValue) else -1

    // Press swells the whole bar via a graphicsLayer scale (layout untouched, so tab
    // tap targets stay put).
    val barScale by animateFloatAsState(
        targetValue = if (holding.value) 1.03f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 1500f),
        label = "glass-bar-scale",
    )
    // The target is a multiple of the cell width, measured from the row's start: with 73dp cells
    // and currentIndex 2 it is 146dp, and pad is added when it is applied. Damping 0.72 lets it
    // overshoot slightly.
    val platterX by animateDpAsState(
        targetValue = tabWidth * currentIndex,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow),
        label = "glass-platter",
    )
    // The plain selection platter fades out while the pill is held.
    val platterAlpha by animateFloatAsState(
        targetValue = if (holding.value) 0f else 1f,
        label = "glass-platter-alpha",
    )

    val shape = GlassShapes.capsule
    // The translucent chrome is used only when a backdrop exists and render effects are supported;
    // otherwise the solid chrome at 95% alpha keeps the bar readable.
    val surface = if (backdrop != null && isRenderEffectSupported()) c.chrome else c.chromeSolid.copy(alpha = 0.95f)

    val pillSizing = Modifier
        .fillMaxSize()
        .graphicsLayer { scaleX = barScale; scaleY = barScale }
    // The pill also writes itself into exported, so the bubble can later sample the pill's own
    // glass through a combined backdrop.
    val pillStyle = when {
        backdrop != null && !c.reduced -> pillSizing.drawBackdrop(
            backdrop = backdrop,
            shape = { shape },
            effects = {
                vibrancy()
                blur(2.dp.toPx())
                lens(12.dp.toPx(), 24.dp.toPx())
            },
            highlight = { glassHighlightOf(tilt) },
            shadow = { Shadow(radius = 24.dp, color = c.shadow) },
            exportedBackdrop = exported,
            onDrawSurface = { drawRect(surface) },
        )
        else -> pillSizing.glassChrome(c, shape)
    }
    // The keys restart the gesture coroutine when the tabs, direction or geometry change, so the
    // captured tabPx and padPx stay current. The select callback is read through State, so a new
    // callback takes effect without a restart.
    // Read at each gesture's start: the keys don't restart the loop when the tab changes.
    val currentNow = rememberUpdatedState(currentIndex)
    val pillTouch = Modifier.pointerInput(tabs, rtl, tabPx, padPx) {
        awaitEachGesture {
            val down = awaitFirstDown()
            holding.value = true
            holdX.floatValue = down.position.x
            haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
            // Starting lastIndex at the selected tab means a tap on another tab selects it when the
            // finger lifts, and a slide selects each cell the eased point crosses into.
            var lastIndex = currentNow.value
            do {
                val e = awaitPointerEvent()
                // Ease the held point toward the finger.
                holdX.floatValue += (e.changes.first().position.x - holdX.floatValue) * 0.55f
                val index = indexAt(padPx, tabPx, tabs, rtl, holdX.floatValue)
                if (index != lastIndex) {
                    lastIndex = index
                    // getOrNull drops any index outside the list, such as -1, so no select call or
                    // haptic happens for it.
                    tabs.getOrNull(index)?.let { select.value(it) }
                    haptics.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                }
            } while (e.changes.any { it.pressed })
            holding.value = false
        }
    }

    // Style comes before touch in the chain, so the pointer handler sees positions within the
    // drawn, scaled pill.
    Box(modifier = pillStyle.then(pillTouch)) {
        // Selection platter under the current tab.
        Box(
            Modifier
                .offset(
                    x = pad + platterX,
                    y = pad,
                )
                .width(tabWidth)
                .fillMaxHeight()
                .padding(bottom = pad * 2)
                .graphicsLayer { alpha = platterAlpha }
                .clip(shape)
                .background(c.platter),
        )

        Row(
            Modifier.fillMaxSize().padding(pad),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { i, dest ->
                val on = dest == current
                val label = stringResource(dest.labelRes)
                // While holding, the hovered cell is tinted; at rest, the current tab is.
                val tint = when {
                    // While holding, the current tab loses its tint unless it is the hovered cell,
                    // so only the finger's target stands out.
                    holding.value -> if (i == hover) c.tint else c.label
                    else -> if (on) c.tint else c.label
                }
                TabCell(
                    dest, tint,
                    // Touch is owned by the pill's pointerInput, so cells aren't clickable.
                    Modifier.semantics {
                        role = Role.Tab
                        selected = on
                        contentDescription = label
                        // Returning true reports the action as handled; this path goes to
                        // onSelect, not to the gesture's select.
                        onClick(label = label) { onSelect(dest); true }
                    },
                )
            }
        }
    }

    // While holding, a bubble follows the finger and shows a copy of the tab row,
    // clipped to the bubble.
    if (holding.value) {
        // The bubble is 14dp wider than one cell, so 87dp for a 73dp cell.
        val bubbleW = tabWidth + 14.dp
        val bubblePx = with(density) { bubbleW.toPx() }
        // The bubble is raised by 5dp and is 10dp taller than GlassTabBarHeight. The clamp lets it
        // pass each edge by at most 8dp: with 87px bubbles at density 1 and holdX 20, left is
        // -23.5 and becomes -8.
        val shift = with(density) { 5.dp.toPx() }
        // Follow the held point, clamped so the bubble stays near the pill.
        val left = (holdX.floatValue - bubblePx / 2f)
            .coerceIn(-8f * density.density, widthPx - bubblePx + 8f * density.density)
        val bubbleShape = GlassShapes.capsule
        val lensBackdrop = if (backdrop != null && !c.reduced) {
            // Combining the scene backdrop with the pill's exported layer makes the pill glass
            // itself visible through the bubble's lens.
            rememberCombinedBackdrop(backdrop, exported)
        } else {
            null
        }
        val bubbleSizing = Modifier
            .align(AbsoluteAlignment.TopLeft)
            .absoluteOffset { IntOffset(left.roundToInt(), -shift.roundToInt()) }
            .size(bubbleW, GlassTabBarHeight + 10.dp)
        val bubbleStyle = when {
            // The bubble has no blur and a smaller lens than the pill, so the content under it
            // stays sharp.
            lensBackdrop != null -> Modifier.drawBackdrop(
                backdrop = lensBackdrop,
                shape = { bubbleShape },
                effects = {
                    vibrancy()
                    lens(8.dp.toPx(), 16.dp.toPx())
                },
                highlight = { Highlight(width = 1.dp, alpha = 1f) },
                shadow = { Shadow(22.dp, DpOffset(0.dp, 8.dp), Color.Black.copy(alpha = 0.2f)) },
                onDrawBackdrop = { drawBackdrop -> drawBackdrop() },
                onDrawSurface = { drawRect(c.thumb) },
            )
            else -> Modifier.glassChrome(c, bubbleShape, tint = c.thumb)
        }
        // This box only draws the glass. The copied row goes in a separate clipped box drawn after
        // it, so the copy sits on top and stays inside the capsule.
        Box(modifier = bubbleSizing.then(bubbleStyle))

        Box(modifier = bubbleSizing.clip(bubbleShape)) {
            // The offset -left and +shift undo the bubble's own offset, so the copy lines up with
            // the pill's row. Unbounded wrapContentSize lets the copy keep the full bar width
            // inside the narrower bubble.
            Row(
                modifier = Modifier
                    .wrapContentSize(AbsoluteAlignment.TopLeft, unbounded = true)
                    // Line the copied row up with the pill's own row.
                    .absoluteOffset { IntOffset(-left.roundToInt(), shift.roundToInt()) }
                    .size(barWidth, GlassTabBarHeight)
                    // Magnify the copied row around the held point.
                    .graphicsLayer {
                        // The pivot is the held point as a fraction of the bar width: holdX 150 in
                        // a 300px bar gives 0.5. It is clamped to 0..1.
                        transformOrigin = TransformOrigin(
                            (holdX.floatValue / widthPx.coerceAtLeast(1f)).coerceIn(0f, 1f),
                            0.5f,
                        )
                        // A 10% enlargement around that pivot gives the magnifier effect while the
                        // aligned copy stays registered under the finger.
                        scaleX = 1.1f
                        scaleY = 1.1f
                    }
                    .padding(pad),
            ) {
                // These copies carry no semantics, so accessibility services see only the pill's
                // own row.
                tabs.forEachIndexed { i, dest ->
                    TabCell(dest, if (i == hover) c.tint else c.label)
                }
            }
        }
    }
}

/*
 * Small helpers for the glass tab bar: some draw on the backdrop (a surface fill, a white tint,
 * enlarged content), some set layer alpha and scale, and some build the semantics block and offset
 * lambdas that modifiers consume. Both scale-up helpers use a factor of 1.2, one on the canvas
 * around its center and one on the graphics layer around the hold point. The offset lambdas keep
 * the left and lift values they were built with and ignore the Density they receive, so they must
 * be rebuilt when those values change.
 */

/** The platter alpha as it is now. */
private fun tabPillPlatterAlpha(platterAlpha: State<Float>): Float = platterAlpha.value

/** The held x position as it is now. */
private fun tabPillHoldX(holdX: MutableFloatState): Float = holdX.floatValue

/** Fills the backdrop with the surface color. */
private fun DrawScope.drawSurfaceBackdrop(surface: Color) =
    drawRect(surface)

/** Applies the platter alpha to the layer. */
private fun GraphicsLayerScope.applyPlatterAlphaLayer(platterAlpha: State<Float>) = run {
    alpha = tabPillPlatterAlpha(platterAlpha)
}

/** Expose every tab as a selectable, clickable semantic node for assistive tech. */
private fun tabSelectableSemantics(
    on: Boolean,
    label: String,
    onSelect: (TopDestination) -> Unit,
    dest: TopDestination,
): SemanticsPropertyReceiver.() -> Unit = {
    role = Role.Tab
    selected = on
    contentDescription = label
    onClick { onSelect(dest); true }
}

/** Offsets by left horizontally and lifts upward by lift. */
private fun applyTabOffset(valueLeft: Float, valueLift: Float): (Density) -> IntOffset =
    {
        IntOffset(
            valueLeft.roundToInt(),
            -valueLift.roundToInt(),
        )
    }

/** Applies the lens effect to the backdrop. */
private fun BackdropEffectScope.lensBackdrop() {
    val refractPx = 12.dp.toPx()
    // Both dp values become pixels through the scope's density, so the lens keeps the same visual
    // size across screens.
    lens(refractPx, 24.dp.toPx(), chromaticAberration = true)
}

/** Draws the content scaled up around the center. */
private fun DrawScope.scaledDrawing(drawIt: DrawScope.() -> Unit) {
    val nx = 1.2f
    val ny = 1.2f
    val context = drawContext
    // The size is captured before the transform so it can be put back after drawIt, whatever that
    // block does to it.
    val oldSize = context.size

    // scale uniformly
    context.canvas.save()
    try {
        // Pivoting at the center spreads the growth evenly, e.g. a 100 px wide area becomes 120 px
        // and spills 10 px past each edge.
        context.transform.scale(scaleX = nx, scaleY = ny, pivot = center)

        drawIt()
    } finally {
        // Running in finally keeps save and restore paired even if drawIt throws, so later drawing
        // is not left scaled.
        context.canvas.restore()
        context.size = oldSize
    }
}

/** A faint white wash as fill, weaker in dark mode. */
private fun DrawScope.tabBackdropTint(colors: GlassColors) =
    drawRect(Color.White.copy(alpha = if (colors.dark) 0.05f else 0.14f))

/** Offsets by the negated left horizontally and by lift vertically. */
private fun applyRtlOffset(valueLeft: Float, valueLift: Float): (Density) -> IntOffset =
    {
        IntOffset(
            (-valueLeft).roundToInt(),
            valueLift.roundToInt(),
        )
    }

/**
 * Scales the layer up around the hold position, taken as a fraction of the width
 * and kept within the layer.
 */
private fun GraphicsLayerScope.scaleAndAlignGraphicsLayer(widthPx: Float, holdX: MutableFloatState) {
    val nx = 1.2f
    val ny = 1.2f
    scaleX = nx
    scaleY = ny

    // Example: with widthPx 200, a hold of 150 gives 0.75, while a hold of 250 gives 1.25 and is
    // clamped to 1, so the origin never leaves the layer.
    val holdXFraction = (tabPillHoldX(holdX) / widthPx).coerceIn(0f, 1f)
    // A vertical origin of 0.5 makes the layer grow equally above and below.
    transformOrigin = TransformOrigin(holdXFraction, 0.5f)
}
