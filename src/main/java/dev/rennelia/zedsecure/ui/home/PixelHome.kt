/*
 * The Pixel home screen in one file: PixelHome lays out the top bar with its status pill, the
 * stage holding the hero card (door, state word, fact chips or the details panel) or the error
 * card, the local proxy chip, the server row and the traffic cards. The private pieces below draw
 * the door, the celebration burst, the fact chips, the details panel, the rolling digits and the
 * cards; every user action leaves through the callbacks PixelHome takes.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.toPath
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import dev.rennelia.zedsecure.BuildConfig
import dev.rennelia.zedsecure.core.ConnectionFault
import dev.rennelia.zedsecure.data.net.NetworkInfo
import dev.rennelia.zedsecure.domain.model.ConnectionState
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.action_cancel
import dev.rennelia.zedsecure.shared.resources.action_close
import dev.rennelia.zedsecure.shared.resources.action_connect
import dev.rennelia.zedsecure.shared.resources.action_disconnect
import dev.rennelia.zedsecure.shared.resources.copied
import dev.rennelia.zedsecure.shared.resources.glass_ip_address
import dev.rennelia.zedsecure.shared.resources.home_download
import dev.rennelia.zedsecure.shared.resources.home_local_proxy
import dev.rennelia.zedsecure.shared.resources.home_no_config_body
import dev.rennelia.zedsecure.shared.resources.home_ping
import dev.rennelia.zedsecure.shared.resources.home_select_config
import dev.rennelia.zedsecure.shared.resources.home_tap_to_change
import dev.rennelia.zedsecure.shared.resources.home_tap_to_change_vault
import dev.rennelia.zedsecure.shared.resources.home_upload
import dev.rennelia.zedsecure.shared.resources.ic_chevron_right
import dev.rennelia.zedsecure.shared.resources.ic_download
import dev.rennelia.zedsecure.shared.resources.ic_encrypted
import dev.rennelia.zedsecure.shared.resources.ic_fill_power
import dev.rennelia.zedsecure.shared.resources.ic_public
import dev.rennelia.zedsecure.shared.resources.ic_upload
import dev.rennelia.zedsecure.shared.resources.info_location
import dev.rennelia.zedsecure.shared.resources.info_no_ip
import dev.rennelia.zedsecure.shared.resources.ipd_asn
import dev.rennelia.zedsecure.shared.resources.ipd_isp
import dev.rennelia.zedsecure.shared.resources.logs_title
import dev.rennelia.zedsecure.shared.resources.map_refresh
import dev.rennelia.zedsecure.shared.resources.neon_lock
import dev.rennelia.zedsecure.shared.resources.neon_lock_dark
import dev.rennelia.zedsecure.shared.resources.pixel_tap_cancel
import dev.rennelia.zedsecure.shared.resources.portal_hint
import dev.rennelia.zedsecure.shared.resources.state_connected
import dev.rennelia.zedsecure.shared.resources.state_connecting
import dev.rennelia.zedsecure.shared.resources.state_disconnecting
import dev.rennelia.zedsecure.shared.resources.state_error
import dev.rennelia.zedsecure.shared.resources.state_idle
import dev.rennelia.zedsecure.shared.resources.state_reconnecting
import dev.rennelia.zedsecure.ui.components.FlagBadge
import dev.rennelia.zedsecure.ui.components.NoteText
import dev.rennelia.zedsecure.ui.connection.ConnectionUiState
import dev.rennelia.zedsecure.ui.format.formatBytes
import dev.rennelia.zedsecure.ui.format.formatElapsed
import dev.rennelia.zedsecure.ui.format.formatRate
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.onboarding.tourTarget
import dev.rennelia.zedsecure.ui.platform.LocalPlatform
import dev.rennelia.zedsecure.ui.platform.appVerticalScroll
import dev.rennelia.zedsecure.ui.theme.LocalMotionBudget
import dev.rennelia.zedsecure.ui.theme.MotionBudget
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

private const val BURST_BITS = 16

/**
 * OpenType feature tag for tabular figures, which gives every digit the same width.
 */
private const val TABULAR = "tnum"


/*
 * Lays out the home screen from connection state handed in by the caller and keeps no connection
 * logic itself, since every user action goes back out through a callback. It works out one motion
 * flag from the reduce-motion setting and the current motion budget. That flag drives the brand,
 * the portal clock and the clock state. A keyed effect watches state changes and bumps a counter
 * that the clock receives as a seed whenever a connection attempt succeeds. Width after content
 * padding picks a wide or narrow proportion for the clock column and the protection chip.
 */
/**
 * The home screen: top bar with the status pill, the hero card with the door (or the error card),
 * the local proxy chip, the server row and the traffic cards.
 *
 * Ambient motion is off under reduce-motion or [MotionBudget.Paused]; under [MotionBudget.Throttled]
 * it runs only while connecting or reconnecting.
 */
@Composable
fun PixelHome(
    ui: ConnectionUiState,
    info: NetworkInfo,
    infoExpanded: Boolean,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshInfo: () -> Unit,
    activeConfigName: String?,
    activeConfigDetail: String?,
    activeLocked: Boolean,
    lockedNote: String?,
    localProxyAddress: String?,
    showConnectionInfo: Boolean,
    reduceMotion: Boolean,
    contentPadding: PaddingValues,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val live = ui.state == ConnectionState.Connected
    val searching = ui.state == ConnectionState.Connecting || ui.state == ConnectionState.Reconnecting
    // reduceMotion wins over every budget. Example: budget Throttled with state Reconnecting gives
    // true, the same budget with state Connected gives false, and Full gives true in any state
    // unless reduceMotion is set.
    val animate = if (reduceMotion) false else when (LocalMotionBudget.current) {
        MotionBudget.Full -> true
        MotionBudget.Throttled -> searching   // animates only while searching
        MotionBudget.Paused -> false
    }
    // The flag passed here is true only when motion is allowed and the state is Connected,
    // Connecting or Reconnecting; any other state gives false even under the Full budget.
    val clock = rememberPortalClock(animate && (live || searching))
    val haptics = LocalHapticFeedback.current

    // Celebration beat — once on entering Connected from Connecting/Reconnecting.
    val celebrate = remember { mutableIntStateOf(0) }
    // Seeded with the state at first composition, so a screen that opens already Connected does
    // not celebrate; remember keeps the value across recompositions.
    var previous by remember { mutableStateOf(ui.state) }
    // Keyed on ui.state, so the effect restarts only when the state changes, and it compares
    // against previous before overwriting it at the end. Example: Connecting then Connected fires
    // haptics and moves celebrate from 0 to 1, while Disconnected then Connected fires nothing.
    LaunchedEffect(ui.state) {
        if (ui.state == ConnectionState.Connected &&
            (previous == ConnectionState.Connecting || previous == ConnectionState.Reconnecting)
        ) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // Haptics still fire under reduce motion; only the visual counter is skipped, so
            // PortalClock receives no new seed.
            if (!reduceMotion) celebrate.intValue++
        }
        // Must run after the check, because assigning first would make previous equal the new
        // state and the condition could never hold.
        previous = ui.state
    }

    Box(modifier = modifier.fillMaxSize().background(cs.surface)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
            // Short windows get the compact hero (smaller door, smaller state word).
            val compact = maxHeight < 640.dp
            Column(
                modifier = Modifier.fillMaxSize().padding(top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            // BuildConfig.DEV_MODE is a build-time constant, so builds where it is false never
            // compose this tappable surface.
            if (BuildConfig.DEV_MODE) {
                // Dev builds only: triggers the connect burst without a real connection.
                Surface(
                    modifier = Modifier.padding(vertical = 6.dp).clickable(onClick = onBurst),
                    shape = RoundedCornerShape(10.dp),
                    color = cs.errorContainer,
                    tonalElevation = 2.dp,
                ) {
                    Text(
                        text = "DEV · test_burst + glitch",
                        style = MaterialTheme.typography.labelMedium,
                        color = cs.onErrorContainer,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
                // Top bar, stage (hero or error card) and the proxy / locked-note footer.
                PixelHomeBody(
                    ui, animate, onSecretUnlocked, onShowLogs, live, info, onToggleConnection,
                    onBrowseConfigs, showConnectionInfo, clock, compact, haptics, onBurst, onStatusTap,
                    infoExpanded, onOpenInfo, onCloseInfo, onRefreshPing, onRefreshPlace, onRefreshInfo,
                    celebrate, localProxyAddress, cs, lockedNote,
                )
                // Server card + stats below the stage.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    PixelServerRow(
                        name = activeConfigName,
                        detail = activeConfigDetail,
                        locked = activeLocked,
                        onClick = onBrowseConfigs,
                        modifier = Modifier.tourTarget("config-card"),
                    )
                    PixelStats(
                        live = live,
                        downloadBps = ui.downloadBps,
                        uploadBps = ui.uploadBps,
                        totalDownload = ui.totalDownload,
                        totalUpload = ui.totalUpload,
                        modifier = Modifier.tourTarget("traffic"),
                    )
                }
                TextButton(onClick = onBrowseConfigs) { Text("Browse configs") }
                Spacer(modifier = Modifier.padding(bottom = 4.dp))
            }
        }
    }
}

/*
 * Draws the home screen's round connect control: a filled shape that morphs between Material
 * expressive polygons as the connection state changes, squashes while pressed and shows a power
 * icon or the elapsed time in its centre. A caller-owned clock State drives both the shape cycling
 * and the spinning while connecting or reconnecting, and only when animate is true. Shape changes
 * go through a from/to pair and a 0-1 progress, so a new target can interrupt a morph that is
 * still running. Taps and long presses go straight to the caller's callbacks.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelDoor(
    state: ConnectionState,
    elapsed: Int,
    doorSize: Dp,
    clock: State<Float>,
    animate: Boolean,
    celebrate: Int,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val busy = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    val up = state == ConnectionState.Connected

    // search state cycles through the sequence; connected settles on the burst
    var step by remember { mutableIntStateOf(0) }
    // Keyed on busy and animate, so leaving the busy state cancels collection and step keeps its
    // last value. snapshotFlow only emits when the integer changes, giving a new step every 0.72
    // of clock, e.g. clock 1.5 gives step 2.
    LaunchedEffect(busy, animate) {
        if (busy && animate) snapshotFlow { (clock.value / 0.72f).toInt() }.collect { step = it }
    }
    val target = when {
        up -> MaterialShapes.SoftBurst
        // mod, unlike %, never yields a negative index for a positive list size.
        busy -> SearchShapes[step.mod(SearchShapes.size)]
        else -> MaterialShapes.Cookie12Sided
    }

    // continuous morph: animate a 0-1 progress between the previous and current shape
    var fromShape by remember { mutableStateOf(MaterialShapes.Cookie12Sided) }
    var toShape by remember { mutableStateOf(MaterialShapes.Cookie12Sided) }
    val progress = remember { mutableFloatStateOf(1f) }
    LaunchedEffect(target) {
        // Identity check avoids restarting the spring when the target is already the shape being
        // morphed to.
        if (target === toShape) return@LaunchedEffect
        // All three writes are applied together, so a frame never pairs the new toShape with the
        // old progress.
        Snapshot.withMutableSnapshot {
            // If the running morph is at least halfway, it continues from its destination;
            // otherwise it keeps the old origin. At progress 0.3 the shape is still mostly
            // fromShape, so fromShape is reused.
            fromShape = if (progress.floatValue >= 0.5f) toShape else fromShape
            toShape = target
            progress.floatValue = 0f
        }
        animate(0f, 1f, 0f, spring(dampingRatio = 0.6f, stiffness = 260f)) { v, _ -> progress.floatValue = v }
    }
    // The Morph is rebuilt only when the shape pair changes, not on every progress frame.
    val morph = remember(fromShape, toShape) { Morph(fromShape, toShape) }

    // press squash; colours ease with the effects spec
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val squash by animateFloatAsState(
        targetValue = if (pressed) 0.9f else 1f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "pixel-door-squash",
    )
    // One effects spec is shared by both gradient colours so they ease in step.
    val fxSpec = MaterialTheme.motionScheme.defaultEffectsSpec<Color>()
    val gradA by animateColorAsState(
        targetValue = if (state == ConnectionState.Disconnecting) cs.primary.copy(alpha = 0.55f) else cs.primary,
        animationSpec = fxSpec, label = "pixel-door-a",
    )
    // When disconnected or disconnecting, both colours match, and the draw step then uses a solid
    // fill instead of a gradient.
    val gradB by animateColorAsState(
        targetValue = if (up || busy) cs.tertiary
        else if (state == ConnectionState.Disconnecting) cs.primary.copy(alpha = 0.55f) else cs.primary,
        animationSpec = fxSpec, label = "pixel-door-b",
    )
    // Disconnecting is checked first so its label wins over the transitioning and active labels.
    val label = stringResource(
        when {
            state == ConnectionState.Disconnecting -> Res.string.state_disconnecting
            state.isTransitioning -> Res.string.action_cancel
            state.isActive -> Res.string.action_disconnect
            else -> Res.string.action_connect
        },
    )
    // Reused across frames; toPath writes the morphed outline into this path instead of allocating
    // a new one each draw.
    val work = remember { Path() }
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .size(doorSize)
            .tourTarget("core")
            .graphicsLayer {
                scaleX = squash
                scaleY = squash
            }
            .semantics { contentDescription = label }
            .combinedClickable(interactionSource = interaction, indication = null, role = Role.Button, onLongClick = onLongPress, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // the morph is drawn in the unit square and scaled to the door rect;
        // while searching the shape turns with the clock
        Canvas(Modifier.matchParentSize()) {
            // One clock unit is one full turn, e.g. clock 0.25 turns the shape 90 degrees. The
            // clock is read inside the draw lambda, so changes redraw without recomposing.
            val turn = if (busy && animate) clock.value else 0f
            val a = gradA
            val b = gradB
            rotate(degrees = turn * 360f, pivot = center) {
                // The morph is defined in the unit square; scaling from the origin by width and
                // height stretches it to fill the box.
                scale(size.width, size.height, pivot = Offset.Zero) {
                    // Progress is read here, at draw time, so the spring animates without
                    // recomposition.
                    drawPath(
                        path = morph.toPath(progress.floatValue, work),
                        brush = if (a == b) SolidColor(a) else Brush.linearGradient(listOf(a, b)),
                    )
                }
            }
        }
        AnimatedContent(
            targetState = up,
            transitionSpec = {
                (fadeIn() + scaleIn(initialScale = 0.72f))
                    .togetherWith(fadeOut() + scaleOut(targetScale = 0.72f))
            },
            label = "pixel-door-center",
        ) { isUp ->
            if (isUp) {
                Text(
                    text = formatElapsed(elapsed),
                    style = MaterialTheme.typography.displaySmall.copy(
                        fontSize = (doorSize.value * 0.18f).coerceAtLeast(22f).sp,
                        shadow = Shadow(cs.onTertiary.copy(alpha = 0.45f), Offset(0f, with(density) { 2.sp.toPx() }), 5f),
                    ),
                    color = cs.onTertiary,
                )
            } else {
                Icon(
                    painter = painterResource(Res.drawable.ic_fill_power),
                    contentDescription = null,
                    tint = cs.onPrimary,
                    modifier = Modifier.size(doorSize * 0.42f).padding(top = 2.dp),
                )
            }
        }
        // Placed last so it draws above the shape and the centre content.
        CelebrationBurst(celebrate, Modifier.matchParentSize())
    }
}

/*
 * Draws the home screen's network facts and a one-shot confetti burst. CelebrationBurst replays a
 * 950 ms animation each time its trigger value changes, painting 18 spinning squares that fly
 * outward from the center. PixelFacts turns a NetworkInfo into a width-capped, centered wrap of
 * pressable chips, and each chip reports its InfoFocus through onOpen. FactChip gives every chip
 * the same pill shape and tint.
 */
private val FACTS_MAX_WIDTH = 340.dp

@Composable
private fun CelebrationBurst(trigger: Int, modifier: Modifier) {
    val cs = MaterialTheme.colorScheme
    val colors = listOf(cs.primary, cs.tertiary, cs.secondary, cs.tertiaryContainer, cs.secondaryContainer)
    // The value starts at 1f, so nothing is drawn until the first nonzero trigger, because the
    // Canvas skips the end values.
    val progress = remember { Animatable(1f) }
    LaunchedEffect(trigger) {
        // A zero trigger means nothing has been celebrated yet
        if (trigger == 0) return@LaunchedEffect
        // A new trigger cancels the previous effect, and snapping to 0f restarts the burst from
        // the center even if one is still playing.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(950, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier) {
        val t = progress.value
        // Drawing only strictly between 0 and 1 keeps the squares hidden while the animation is at
        // rest.
        if (t <= 0f || t >= 1f) return@Canvas
        val cx = size.width / 2f
        val cy = size.height / 2f
        val reach = size.minDimension * 0.6f
        val sq = 7.dp.toPx()
        repeat(18) { i ->
            val angle = (i * 360f / 18) * (PI.toFloat() / 180f)
            // This quadratic ease-out makes the squares slow down as they near their final
            // distance, 60% of the shorter side. At t = 0.5 the radius is reach * (1 - 0.25) =
            // 0.75 * reach.
            val r = reach * (1f - (1f - t) * (1f - t))
            val x = cx + cos(angle) * r
            val y = cy + sin(angle) * r
            // Each square turns twice around its own center over the whole burst.
            rotate(degrees = t * 360f * 2f, pivot = Offset(x, y)) {
                drawRect(
                    color = colors[i % colors.size],
                    topLeft = Offset(x - sq / 2f, y - sq / 2f),
                    size = Size(sq, sq),
                )
            }
        }
    }
}

@Composable
private fun PixelFacts(info: NetworkInfo, onOpen: (InfoFocus) -> Unit) {
    // Null parts are dropped before joining, so a missing city leaves only the country. If both
    // are null, the result is an empty string.
    val place = listOfNotNull(info.city, localCountry(info.countryCode) ?: info.country)
        .joinToString(", ")
    FlowRow(
        modifier = Modifier.widthIn(max = FACTS_MAX_WIDTH),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (info.ip != null) FactChip(onClick = { onOpen(InfoFocus.IP) }) {
            // A blank address is shown as a dash.
            Relay("🌐 ${info.ip.ifBlank { "—" }}")
        }
        if (info.country != null) FactChip(onClick = { onOpen(InfoFocus.COUNTRY) }) {
            val exitIp = info.ip
            if (exitIp != null) {
                Image(
                    painter = painterResource(if (isSystemInDarkTheme()) Res.drawable.neon_lock_dark else Res.drawable.neon_lock),
                    contentDescription = null,
                    modifier = Modifier.size(
                        if (exitIp.contains(':')) NEON_LOCK_BOTH_SIZE else NEON_LOCK_SIZE,
                    ),
                    contentScale = ContentScale.Fit,
                )
            }
            Relay(place)
            info.isp?.let { isp ->
                Relay(
                    text = "·",
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 0.dp),
                )
                Relay("🏢 $isp")
            }
        }
        // Only the text before the first space is shown, so "AS1 Example" becomes "AS1". A value
        // with no space is shown whole.
        info.asn?.let { FactChip(onClick = { onOpen(InfoFocus.ISP) }) { Relay(it.substringBefore(' ')) } }
    }
}

/** Pressable pill wrapping one fact's complete content. */
@Composable
private fun FactChip(onClick: () -> Unit, content: @Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Passing onClick to Surface makes the whole pill pressable, and it is drawn with a 9% tint of
    // onPrimaryContainer.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = cs.onPrimaryContainer.copy(alpha = 0.09f),
        contentColor = cs.onPrimaryContainer,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(horizontal = FACT_CHIP_HORIZONTAL_PADDING, vertical = FACT_CHIP_VERTICAL_PADDING),
        ) { content() }
    }
}

/*
 * Renders two home-screen pieces. The first is an error card that runs a raw error string through
 * ConnectionFault.classify and shows a title, a headline, numbered fix steps and an expandable
 * raw-text block. The second is a pressable server row whose corner radii and arrow angle animate
 * from its press state. The error card shakes sideways each time its error value changes, and it
 * hands logs, retry and switch-server actions back through callbacks. Both composables are driven
 * by their parameters plus locally remembered animation and toggle state.
 */
/**
 * Performs no retry or navigation itself: the three buttons only invoke onShowLogs, onRetry and
 * onOtherServer supplied by the caller.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelErrorCard(
    error: String?,
    onRetry: () -> Unit,
    onOtherServer: () -> Unit,
    onShowLogs: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // A null or blank error skips classification entirely, leaving fault null so the title and
    // headline fall back to the generic strings below.
    val fault = error?.takeIf { it.isNotBlank() }?.let { ConnectionFault.classify(it) }
    // known is true only for a classified fault whose cause is not Unknown. It gates the numbered
    // steps and decides which text the details block shows.
    val known = fault != null && fault.cause != ConnectionFault.Cause.Unknown

    // A quick horizontal shake whenever the error changes.
    val shake = remember { Animatable(0f) }
    // Keyed on error, so the details block collapses again whenever a new error arrives.
    val rawOpen = remember(error) { mutableStateOf(false) }
    LaunchedEffect(error) {
        // Runs on first composition and again on every error change, stepping through decaying
        // offsets of 12, -10, 7, -4, 2 and 0 at 55 ms each, about 330 ms in total. A new error
        // cancels the running sequence and restarts it from wherever the offset currently is.
        for (v in listOf(12f, -10f, 7f, -4f, 2f, 0f)) shake.animateTo(v, animationSpec = tween(55))
    }
    // The shake offsets are in dp, so they are multiplied by density to get the pixels
    // translationX expects; at density 3 the first offset of 12 becomes 36 px.
    val density = LocalDensity.current

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { translationX = shake.value * density.density },
        shape = RoundedCornerShape(44.dp),
        color = cs.errorContainer,
        contentColor = cs.onErrorContainer,
    ) {
        // verticalScroll lets long step lists and expanded details scroll inside the full-size
        // card instead of being clipped.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = cs.error,
                contentColor = cs.onError,
            ) {
                Icon(
                    imageVector = Icons.Rounded.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.padding(15.dp).size(26.dp),
                )
            }

            Text(
                text = fault?.title ?: "Something isn't right",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = fault?.headline ?: "This server isn't responding. Check it's online and your key is right.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Numbered steps for a recognised fault.
            if (known && fault != null) {
                Spacer(Modifier.height(2.dp))
                // Step badges are one-based: index 0 is shown as 1, index 1 as 2.
                fault.steps.forEachIndexed { i, step ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // Colours are inverted from the card, so each badge reads as a filled dot
                        // with the card colour as its text.
                        Surface(
                            modifier = Modifier.size(18.dp),
                            shape = CircleShape,
                            color = cs.onErrorContainer,
                            contentColor = cs.errorContainer,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("${i + 1}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                        Text(step, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onShowLogs) { Text("Show logs") }
                FilledTonalButton(onClick = onRetry) { Text("Try again") }
            }

            OutlinedButton(onClick = onOtherServer, modifier = Modifier.fillMaxWidth()) {
                Text("Use a different server")
            }

            // Raw error text, collapsed until opened.
            if ((known && !fault?.detail.isNullOrBlank()) ||
                (!known && !error.isNullOrBlank() && known==false)
            ) {
                // For a recognised fault the block shows the fault's detail text; otherwise it
                // shows the unclassified error string exactly as received.
                val raw = if (known) fault?.detail else error
                // Tapping anywhere on the strip flips rawOpen, which drives both the arrow
                // direction and the AnimatedVisibility below.
                Surface(
                    onClick = { rawOpen.value = !rawOpen.value },
                    shape = RoundedCornerShape(12.dp),
                    color = cs.onErrorContainer.copy(alpha = 0.08f),
                    contentColor = cs.onErrorContainer,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("Show details", style = MaterialTheme.typography.labelSmall)
                        // The weighted spacer pushes the arrow to the far end of the row.
                        Spacer(Modifier.weight(1f))
                        Icon(
                            imageVector = if (rawOpen.value) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
                // raw is nullable, so orEmpty gives an empty string rather than null to the Text.
                AnimatedVisibility(visible = rawOpen.value) {
                    Text(
                        text = raw.orEmpty(),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
        }
    }
}

/*
 * Shows download and upload traffic as two equal cards side by side, each with an icon badge, the
 * current rate split into number and unit, and the running total. PixelStats sets up the row and
 * gives each card its own rate, total, colors and corner shape. PixelStat formats these values and
 * animates the icon. The live flag reaches both cards and decides whether rates show their real
 * value or zero, and whether the icons turn.
 */
@Composable
private fun PixelStats(
    live: Boolean,
    downloadBps: Long,
    uploadBps: Long,
    totalDownload: Long,
    totalUpload: Long,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Giving the row IntrinsicSize.Min height while each card uses fillMaxHeight makes both cards
    // as tall as the taller one, so they stay level when one has taller content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The download card uses the tertiary container colors, and its large 28dp radius sits on
        // bottomStart. weight(1f) on both cards splits the width evenly after the 3dp gap.
        PixelStat(
            icon = Res.drawable.ic_download,
            label = stringResource(Res.string.home_download),
            bps = downloadBps,
            total = totalDownload,
            live = live,
            badge = cs.tertiaryContainer,
            onBadge = cs.onTertiaryContainer,
            // Outer bottom corner is rounded more than the others.
            shape = RoundedCornerShape(
                topStart = 6.dp,
                topEnd = 6.dp,
                bottomEnd = 6.dp,
                bottomStart = 28.dp
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
        // The upload card mirrors the download card. It uses the primary container colors and puts
        // the 28dp radius on bottomEnd, so the large corners of the pair sit on the outside edges.
        PixelStat(
            icon = Res.drawable.ic_upload,
            label = stringResource(Res.string.home_upload),
            bps = uploadBps,
            total = totalUpload,
            live = live,
            badge = cs.primaryContainer,
            onBadge = cs.onPrimaryContainer,
            shape = RoundedCornerShape(
                topStart = 6.dp,
                topEnd = 6.dp,
                bottomEnd = 28.dp,
                bottomStart = 6.dp
            ),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Draws one traffic card. The caller supplies colors, shape and modifier, so this function only
 * formats the numbers, animates the icon and lays out the content.
 */
@Composable
private fun PixelStat(
    icon: DrawableResource,
    label: String,
    bps: Long,
    total: Long,
    live: Boolean,
    badge: Color,
    onBadge: Color,
    shape: RoundedCornerShape,
    modifier: Modifier
) {
    val cs = MaterialTheme.colorScheme
    val (value, unit) = formatRate(if (live) bps else 0L) // Zero rate while not live
    // The icon turns only when both conditions hold. For example, live with bps 0 keeps the icon
    // at 0 degrees. When not live, a nonzero bps does not turn it, because the rate shown is
    // already forced to zero.
    val busy = live && bps > 0L

    // Turns to 45 degrees while traffic flows
    val turn by animateFloatAsState(
        targetValue = if (busy) 45f else 0f,
        animationSpec = MaterialTheme.motionScheme.defaultSpatialSpec(),
        label = "pixel-stat-turn",
    )

    // The caller's modifier goes on the Surface, so the weight and fillMaxHeight set in PixelStats
    // size the whole card, including its background.
    Surface(
        modifier = modifier,
        shape = shape,
        color = cs.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 19.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Badge holding the rotating icon
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 42.dp,
                            topEnd = 10.dp,
                            bottomEnd = 42.dp,
                            bottomStart = 10.dp
                        )
                    )
                    .background(badge),
                contentAlignment = Alignment.Center,
            ) {
                // The label doubles as the content description, so the icon is announced with its
                // direction name. The rotation is applied to the 28dp icon alone, so the badge
                // behind it stays fixed while the icon turns inside it.
                Icon(
                    painterResource(icon),
                    contentDescription = label,
                    tint = onBadge,
                    modifier = Modifier
                        .size(28.dp)
                        .rotate(turn),
                )
            }

            Column {
                // In order, the text shows the label, the rate number and its unit, then the
                // total. The rate number keeps one line with Visible overflow, so a wide value
                // draws past its bounds instead of being cut off.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = cs.onSurfaceVariant,
                )
                // Live throughput rate
                Text(
                    text = value,
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = SpaceGrotesk,
                    fontWeight = FontWeight.Bold,
                    color = cs.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Visible,
                )
                // The unit returned by formatRate sits on its own line under the number, so the
                // number's size does not shift the unit sideways.
                Text(
                    text = unit,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurfaceVariant,
                )
                // The total comes from total whether or not live is set, so it stays visible while
                // the rate shows zero. Unlike the rate, it is ellipsized when too wide.
                Spacer(Modifier.height(6.dp))
                // Total transferred
                Text(
                    text = formatBytes(total),
                    style = MaterialTheme.typography.titleMedium,
                    fontFamily = SpaceGrotesk,
                    fontWeight = FontWeight.Bold,
                    color = cs.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/*
 * Home-screen pieces: a text that animates its digits, a helper that makes digits fixed-width, and
 * small private blocks for a fault banner, the local proxy label and a scrollable note. The
 * animated text splits its string into alternating digit and non-digit runs. Each digit run goes
 * into its own animated slot, and the other runs are plain text that resize smoothly. The width
 * helper uses the same run split, so a digit run keeps the same character widths as its value
 * changes.
 */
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
                        targetState = seg, contentKey = { it }, transitionSpec = { slideInVertically(roll) { it } togetherWith slideOutVertically(roll) { -it } }, label = "roll$k", // rolls whenever the run's digits change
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
            HealthBanner(it, onShowLogs)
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

/*
 * Builds the home screen's hero card, whose colors follow the connection state through animated
 * color targets. Its body (PixelHeroCardBody) holds the door, the state word and, under them, the
 * hint, the progress bar or the facts panel. The facts panel shows either the compact fact chips or
 * the details panel, as the caller-owned infoExpanded flag says. The callbacks are not called here;
 * they are handed on to the door, the state word, PixelFacts and PixelDetailsPanel. The two springs
 * at file level share one stiffness, so the panel's scale and the card's resize move at the same
 * pace.
 */
/**
 * Used only as the scale-in spec for the details panel when it appears. Its stiffness matches
 * PanelSizeSpring so the scale and the size change stay in step.
 */
private val PanelSpring: SpringSpec<Float> = spring(stiffness = Spring.StiffnessMediumLow)

/**
 * Drives the SizeTransform between the facts row and the details panel. The IntSize visibility
 * threshold lets this integer-size spring settle once it is within that threshold of the target.
 * Because that transform uses clip = false, content that is scaling can draw outside the bounds
 * while they animate.
 */
private val PanelSizeSpring: SpringSpec<IntSize> =
    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntSize.VisibilityThreshold)

/**
 * The hero card: a state-coloured card around [PixelHeroCardBody]. A tap on the door calls
 * [onTap]; a long press or a tap on the state word calls [onStatusTap]; the open, close and
 * refresh callbacks pass through unchanged to the facts panel.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelHeroCard(
    ui: ConnectionUiState,
    info: NetworkInfo,
    showConnectionInfo: Boolean,
    animate: Boolean,
    clock: State<Float>,
    celebrate: Int,
    compact: Boolean,
    onTap: () -> Unit,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    infoExpanded: Boolean,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
) {
    val state = ui.state
    val cs = MaterialTheme.colorScheme
    // The hero card carries the live state in its own colors.
    val container by animateColorAsState(pixelHeroTarget(state), label = "pixel-hero-bg")
    // Ink is used only by the state word, which sets its color explicitly.
    val ink = animateColorAsState(pixelHeroInkTarget(state), label = "pixel-hero-ink")
    // Sub becomes the card's contentColor, so text in the facts row and details panel picks it up
    // unless it sets its own color.
    val sub = animateColorAsState(pixelHeroSubTarget(state), label = "pixel-hero-sub")
    val live = state == ConnectionState.Connected
    val searching = state == ConnectionState.Connecting || state == ConnectionState.Reconnecting
    val rise = MaterialTheme.motionScheme.defaultSpatialSpec<IntOffset>()

    ElevatedCard(
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = container, contentColor = sub.value),
        modifier = Modifier.fillMaxSize(),
    ) {
        PixelHeroCardBody(
            live, showConnectionInfo, infoExpanded, state, ui, clock, animate, celebrate, onTap, onStatusTap,
            compact, rise, searching, cs, onStatusTap, ink, sub, info, onOpenInfo,
            onCloseInfo, onRefreshPing, onRefreshPlace, onRefreshAll,
        )
    }
}

/** The facts under the state word: the compact fact chips, or the details panel when [expanded]. */
@Composable
private fun FactsPanel(
    net: NetworkInfo,
    expanded: Boolean,
    onOpen: (InfoFocus) -> Unit,
    onClose: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
) {
                // Details panel or the compact facts row; the size follows the panel spring.
                AnimatedContent(
                    targetState = expanded,
                    transitionSpec = {
                        (fadeIn(tween(220, delayMillis = 60)) + scaleIn(PanelSpring, initialScale = 0.92f)) togetherWith
                            (fadeOut(tween(120)) + scaleOut(tween(160), targetScale = 0.96f)) using
                            SizeTransform(clip = false) { _, _ -> PanelSizeSpring }
                    },
                ) { expanded ->
                    if (expanded) {
                        // Only the expanded branch gets the 8 dp gap below the headline; the facts
                        // row sits directly beneath it.
                        Column {
                            Spacer(Modifier.height(8.dp))
                            PixelDetailsPanel(
                                info = net,
                                onCollapse = onClose,
                                onRefreshPing = onRefreshPing,
                                onRefreshPlace = onRefreshPlace,
                                onRefreshAll = onRefreshAll,
                            )
                        }
                    } else {
                        // PixelFacts receives onOpen and chooses the InfoFocus itself. Opening
                        // the panel is therefore up to the caller, which flips infoExpanded.
                        PixelFacts(net, onOpen)
                    }
                }
}

/*
 * Renders the home screen's hero card: a door that springs between two sizes, a status word that
 * animates on each connection-state change, and a line below it that depends on that state. The
 * door size comes from the enclosing box's constraints, so this must run inside a
 * BoxWithConstraints. One flag, open, drives both the door shrinking and the facts panel
 * expanding, so the two change together. Door taps, status taps and every info or refresh action
 * go straight to the caller's lambdas, and colors arrive as shared State values read during
 * composition.
 */
/**
 * A single top-level spring with default parameters, so every door-size animation reuses the same
 * spec instance across recompositions.
 */
private val DoorSpring: SpringSpec<Dp> = spring()

/**
 * Hero card content: sizes the door to the available space and stacks the
 * door, the status word and the hint, progress or facts below it.
 */
@Composable
private fun BoxWithConstraintsScope.PixelHeroCardContent(
    live: Boolean,
    showConnectionInfo: Boolean,
    details: Boolean,
    state: ConnectionState,
    ui: ConnectionUiState,
    clock: State<Float>,
    animate: Boolean,
    celebrate: Int,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    compact: Boolean,
    rise: FiniteAnimationSpec<IntOffset>,
    searching: Boolean,
    cs: ColorScheme,
    onStatusTap: () -> Unit,
    ink: State<Color>,
    sub: State<Color>,
    info: NetworkInfo,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
) {
    // The details view sets a different door size as a spec target — the door
    // springs smaller when it opens and grows back when it closes.
    val open = live && showConnectionInfo && details
    // The door size without details is the smaller of 52% of the width and 46% of the height,
    // clamped to 116–208dp. For example, a 360×500dp box gives min(187.2, 230) = 187.2dp.
    val compactDoor = minOf(maxWidth * 0.52f, maxHeight * 0.46f).coerceIn(116.dp, 208.dp)
    // The door size with details open uses the same box to give min(93.6, 85) = 85dp, inside the
    // 64–100dp clamp.
    val detailDoor = minOf(maxWidth * 0.26f, maxHeight * 0.17f).coerceIn(64.dp, 100.dp)
    // The target is recomputed from maxWidth and maxHeight on every composition, so resizing the
    // box also animates the door to its new size through the same spring.
    val door by animateDpAsState(
        targetValue = if (open) detailDoor else compactDoor,
        animationSpec = DoorSpring,
        label = "pixel-door-size",
    )
    // heightIn comes after the scroll modifier, so the minimum height applies to the scrolled
    // content rather than to the viewport.
    Column(
        // minHeight keeps the content centered in tall boxes; the scroll keeps
        // the copy below the door reachable in short ones.
        modifier = Modifier
            .fillMaxWidth()
            .appVerticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The door gets the animated size, so it recomposes on each spring frame while the size is
        // changing.
        PixelDoor(
            state = state,
            elapsed = ui.elapsedSeconds,
            doorSize = door,
            clock = clock,
            animate = animate,
            celebrate = celebrate,
            onTap = onTap,
            onLongPress = onLongPress,
        )

        // The gap tightens to 10dp in compact layouts or with details open, and is 16dp otherwise.
        Spacer(Modifier.height(if (compact || open) 10.dp else 16.dp))
        // Keyed on state, so the word animates only when the state changes. Entering Active slides
        // the new word up and any other state slides it down, each starting half the full slide
        // distance away. The old word fades out in 120ms, faster than the 200ms fade-in.
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                val down = targetState == ConnectionState.Connected
                (slideIntoContainer(
                    towards = if (down) AnimatedContentTransitionScope.SlideDirection.Up
                    else AnimatedContentTransitionScope.SlideDirection.Down,
                    animationSpec = rise,
                    initialOffset = { it / 2 },
                ) + fadeIn(tween(200))) togetherWith fadeOut(tween(120))
            },
            label = "pixel-state",
        ) { s ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Only the Idle word in a compact layout drops to headlineSmall. The ink color is
                // read here, inside the animated content.
                Text(
                    text = stateWord(s),
                    modifier = Modifier.clickable(onClick = onStatusTap),
                    style = if (compact && s == ConnectionState.Idle) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium,
                    color = ink.value,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Below the status word: the Idle hint, progress while searching or
        // disconnecting, or the live connection facts.
        if (state == ConnectionState.Idle) {
            // The Idle hint shows whatever live and showConnectionInfo are.
            Text(stringResource(Res.string.portal_hint), color = sub.value, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        } else {
            when {
                // Progress wins over the live facts: while searching or disconnecting, the wavy
                // bar shows even if live is true.
                searching || state == ConnectionState.Disconnecting -> {
                    LinearWavyProgressIndicator(
                        modifier = Modifier.width(156.dp),
                        color = cs.primary,
                        trackColor = cs.primary.copy(alpha = 0.18f),
                    )
                    // Only searching adds the cancel prompt, so disconnecting shows the bar on its
                    // own.
                    if (searching) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(Res.string.pixel_tap_cancel),
                            color = sub.value,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // If the connection is neither in progress nor live, nothing is drawn below the
                // word.
                !live -> Unit

                // When live with info allowed, the panel expands or collapses on open, the same
                // flag that sizes the door. Its open and close callbacks change details upstream,
                // which then moves both the door and the panel.
                showConnectionInfo -> AnimatedContent(
                    targetState = open,
                    transitionSpec = {
                        (fadeIn() + expandVertically()) togetherWith
                            (fadeOut() + shrinkVertically())
                    },
                    contentAlignment = Alignment.TopCenter,
                    label = "pixel-facts",
                ) { detailsShown ->
                    FactsPanel(
                        net = info,
                        expanded = detailsShown,
                        onOpen = onOpenInfo,
                        onClose = onCloseInfo,
                        onRefreshPing = onRefreshPing,
                        onRefreshPlace = onRefreshPlace,
                        onRefreshAll = onRefreshAll,
                    )
                }

                else -> Unit
            }
        }
    }
}

/*
 * Draws and drives an animated hero card whose centerpiece is a "door" shape that morphs between
 * two rounded polygons. The card body measures its space and hands the constraints scope, with
 * every state and callback, to the content composable. A group of small accessors reads and writes
 * caller-owned Compose state for the door: step, start and end polygons, morph progress, press,
 * squash and colors. Drawing reads those holders each frame, so the polygons and progress must be
 * set before a draw to take effect. A fade transform swaps content when it changes.
 */
    // Hero card body: fills the card and lays out its content with the available constraints.
    @Composable
    private fun PixelHeroCardBody(
        live: Boolean,
        showConnectionInfo: Boolean,
        details: Boolean,
        state: ConnectionState,
        ui: ConnectionUiState,
        clock: State<Float>,
        animate: Boolean,
        celebrate: Int,
        onTap: () -> Unit,
        onLongPress: () -> Unit,
        compact: Boolean,
        rise: FiniteAnimationSpec<IntOffset>,
        searching: Boolean,
        cs: ColorScheme,
        onStatusTap: () -> Unit,
        inkDelegate: State<Color>,
        subDelegate: State<Color>,
        info: NetworkInfo,
        onOpenInfo: (InfoFocus) -> Unit,
        onCloseInfo: () -> Unit,
        onRefreshPing: () -> Unit,
        onRefreshPlace: () -> Unit,
        onRefreshAll: () -> Unit,
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Arguments are positional, so their order must match the callee's parameter list.
            // Swapping a same-typed pair such as onTap and onLongPress, or inkDelegate and
            // subDelegate, still compiles but swaps behaviour. The receiver is the
            // BoxWithConstraintsScope carrying the measured size.
            PixelHeroCardContent(
                live, showConnectionInfo, details, state, ui, clock, animate, celebrate, onTap, onLongPress,
                compact, rise, searching, cs, onStatusTap, inkDelegate, subDelegate, info, onOpenInfo,
                onCloseInfo, onRefreshPing, onRefreshPlace, onRefreshAll,
            )
        }
    }

    /**
     * Reading these holders inside composition or a draw lambda subscribes that reader, so a write
     * through a setter triggers recomposition or a redraw. Only setPixelDoorStep is visible
     * outside this file.
     */
    private fun pixelDoorStep(stepDelegate: MutableIntState): Int = stepDelegate.intValue
    internal fun setPixelDoorStep(stepDelegate: MutableIntState, value: Int) { stepDelegate.intValue = value }
    private fun pixelDoorFrom(fromDelegate: MutableState<RoundedPolygon>): RoundedPolygon = fromDelegate.value
    private fun setPixelDoorFrom(fromDelegate: MutableState<RoundedPolygon>, polygon: RoundedPolygon) { fromDelegate.value = polygon }
    private fun pixelDoorTo(toDelegate: MutableState<RoundedPolygon>): RoundedPolygon = toDelegate.value
    private fun setPixelDoorTo(toDelegate: MutableState<RoundedPolygon>, polygon: RoundedPolygon) { toDelegate.value = polygon }
    private fun pixelDoorProgress(progressDelegate: MutableFloatState): Float = progressDelegate.floatValue
    private fun setPixelDoorProgress(progressDelegate: MutableFloatState, value: Float) { progressDelegate.floatValue = value }
    private fun pixelDoorPressed(pressedDelegate: State<Boolean>): Boolean = pressedDelegate.value
    private fun pixelDoorSquashValue(squashDelegate: State<Float>): Float = squashDelegate.value
    private fun pixelDoorStartColor(startDelegate: State<Color>): Color = startDelegate.value
    private fun pixelDoorEndColor(endDelegate: State<Color>): Color = endDelegate.value

    /**
     * One value drives both axes, so the door scales uniformly about the layer's transform origin;
     * 0.9 shrinks it by 10 percent.
     */
    private fun applyPixelDoorSquash(squashDelegate: State<Float>, layer: GraphicsLayerScope) {
        layer.scaleX = pixelDoorSquashValue(squashDelegate)
        layer.scaleY = pixelDoorSquashValue(squashDelegate)
    }

    /**
     * The label becomes the text accessibility services announce for the door.
     */
    private fun pixelDoorActionSemantics(actionLabel: String, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = actionLabel
    }

    private fun DrawScope.pixelDoorDrawMorph(
        work: Path,
        morph: Morph,
        searching: Boolean,
        animate: Boolean,
        clock: State<Float>,
        live: Boolean,
        progressDelegate: MutableFloatState,
        startDelegate: State<Color>,
        endDelegate: State<Color>,
    ) {
        // Rewinding clears the old shape but keeps the Path's storage, so one Path is reused every
        // frame instead of allocating a new one.
        work.rewind()
        // Progress 0 gives the start polygon and 1 the end polygon; clamping stops an overshooting
        // animation value from producing a shape beyond either end.
        morph.toPath(pixelDoorProgress(progressDelegate).coerceIn(0f, 1f), work)
        // Scale the unit-sized morph to the canvas, then center it.
        work.transform(Matrix().apply { scale(size.width, size.height) })
        // Scaling alone can leave the shape off-center; for example, bounds centered at (60, 40)
        // on a 100 by 100 canvas are shifted by (-10, 10).
        work.translate(center - work.getBounds().center)
        // While searching the gradient sweeps around the door.
        val rotation = when {
            // Spin the sweep fast while searching.
            searching && animate -> clock.value * 150f
            // Slow rotation while live.
            live && animate -> clock.value * 9f
            else -> 0f
        }
        // With clock at 2, the searching angle is 300 degrees while the live angle is only 18
        // degrees.
        val brush = if (searching) {
            // The start color is repeated last so the sweep wraps around 360 degrees with no hard
            // seam.
            Brush.sweepGradient(listOf(pixelDoorStartColor(startDelegate), pixelDoorEndColor(endDelegate), pixelDoorStartColor(startDelegate)), center)
        } else {
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            Brush.linearGradient(listOf(pixelDoorStartColor(startDelegate), pixelDoorEndColor(endDelegate)), Offset.Zero, Offset(size.width, size.height))
        }
        // The rotation applies to the path and the brush together, so the door shape itself turns,
        // not only its gradient.
        withTransform({ rotate(rotation, center) }) {
            drawPath(work, brush)
        }
    }

    /**
     * Both fades run at once; the outgoing content is gone after 200 ms while the incoming content
     * finishes at 260 ms.
     */
    private fun AnimatedContentTransitionScope<*>.pixelDoorTransition(): ContentTransform =
        (fadeIn(tween(260)) togetherWith fadeOut(tween(200)))

/*
 * Draws parts of the home screen's central control and its facts row: a door face that switches
 * between an elapsed-time readout and a power icon, a particle burst drawn from an animated
 * progress value, and single-line text for place, latency and labels. The burst is drawn on each
 * frame from the Animatable's current value, which sets each particle's distance, alpha and size.
 * The facts composables emit bare children with no container, so the caller's layout arranges
 * them.
 */
// Door face: elapsed time while open, a power icon otherwise; both scale with the door size.
@Composable
private fun AnimatedContentScope.pixelDoorFace(
    open: Boolean,
    elapsed: Int,
    density: Density,
    cs: ColorScheme,
    doorSize: Dp,
) {
    // Text is 14% of the door size, turned into sp through the density, so a 200.dp door gives a
    // 28.dp-equivalent font.
    if (open) {
        Text(
            text = tabularDigits(formatElapsed(elapsed)),
            color = cs.onPrimary,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.headlineSmallEmphasized.copy(
                fontSize = with(density) { (doorSize * 0.14f).toSp() },
            ),
        )
    } else {
        // The icon takes 32% of the door, 64.dp for a 200.dp door.
        Icon(
            painter = painterResource(Res.drawable.ic_fill_power),
            contentDescription = null,
            modifier = Modifier.size(doorSize * 0.32f),
            tint = cs.onPrimary,
        )
    }
}

// Sixteen particles fly outward from the center, alternating circles and rounded squares,
// shrinking and fading as progress reaches 1.
private fun DrawScope.celebrationBurstFrame(
    progress: Animatable<Float, *>,
    colors: List<Color>,
) {
    val p = progress.value
    // Nothing is drawn once progress reaches 1, so a finished burst leaves no frame behind.
    if (p >= 1f) return
    val particleR = 5.dp.toPx()
    val startR = size.minDimension * 0.42f
    // Particles start at 42% of the shorter side and travel up to 90% more; on a 300px canvas at p
    // = 0.5 that is 126 + 135 = 261px from center.
    val reach = size.minDimension * 0.9f
    for (i in 0 until 16) {
        // Sixteen steps of 22.5 degrees each, with the whole ring turned by 0.35 radians.
        val angle = i * (2f * PI.toFloat() / 16) + 0.35f
        val distance = startR + reach * p
        val at = center + Offset(
            cos(angle) * distance,
            sin(angle) * distance,
        )
        // Colors repeat by index, and alpha falls linearly, e.g. 0.75 at p = 0.25.
        val tint = colors[i % colors.size].copy(alpha = (1f - p).coerceIn(0f, 1f))
        // Size shrinks to 65% at the end, so 5.dp becomes 3.25.dp.
        val shrink = particleR * (1f - p * 0.35f)
        if (i % 2 == 0) {
            drawCircle(color = tint, radius = shrink, center = at)
        } else {
            // The square is centered on the same point, and its side of 2 × shrink matches the
            // circle's diameter.
            drawRoundRect(
                color = tint,
                topLeft = at - Offset(shrink, shrink),
                size = Size(shrink * 2f, shrink * 2f),
                cornerRadius = CornerRadius(shrink * 0.6f),
            )
        }
    }
}

@Composable
private fun PixelFactsPlace(info: NetworkInfo, place: String) {
    // The flag and its gap appear only when a country code is present.
    info.countryCode?.let {
        FlagBadge(code = it, size = 16.dp)
        Spacer(Modifier.width(6.dp))
    }
    // A blank place falls back to the no-IP string.
    Text(
        place.ifBlank { stringResource(Res.string.info_no_ip) },
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun PixelFactsLatency(ms: Int) {
    // A latency of 42 renders as "42 ms".
    Text(
        "%d ms".format(ms).ltrIsolate(),
        maxLines = 1,
    )
}

@Composable
private fun PixelFactsLabel(text: String) {
    Text(
        text.ltrIsolate(),
        maxLines = 1,
    )
}

/*
 * Builds home-screen pieces: a row of tappable network fact chips, their shared inner layout, and
 * a sideways shake for an error card. Chips only report an InfoFocus through onOpen, so the caller
 * decides what opens. The shake reads an Animatable the caller owns and animates.
 */
// Chips of the network facts row; ping and IPv4 chips appear only when known.
@Composable
private fun FlowRowScope.PixelFactsContent(info: NetworkInfo, place: String, onOpen: (InfoFocus) -> Unit) {
    FactChip(onClick = { onOpen(InfoFocus.Place) }) {
        PixelFactsPlace(info, place)
    }
    // A null pingMs drops the chip entirely, so the row holds one to three chips.
    info.pingMs?.let {
        FactChip(onClick = { onOpen(InfoFocus.Ping) }) {
            PixelFactsLatency(it)
        }
    }
    info.ipv4?.let {
        // The IPv4 chip opens the same place details as the location chip.
        FactChip(onClick = { onOpen(InfoFocus.Place) }) {
            PixelFactsLabel(it)
        }
    }
}

@Composable
private fun FactChipContent(content: @Composable () -> Unit) {
    // Every chip gets the same padding and vertically centred children.
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text inside content inherits labelLarge unless it sets its own style.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.labelLarge, content = content)
    }
}

/**
 * The animated value is taken as dp and scaled by density into pixels, e.g. 4 at density 2.5
 * shifts the card 10 px.
 */
private fun Modifier.pixelErrorCardShake(shake: Animatable<Float, AnimationVector1D>, density: Density): Modifier =
    graphicsLayer { translationX = shake.value * density.density }

/*
 * Draws a tappable server row for the home screen: a spinning chip, two lines of text and a
 * chevron, all inside one Surface. The caller supplies name, detail and locked, and any null text
 * falls back to a localized string. The locked flag chooses both the chip icon and the fallback
 * hint. The whole row is one Surface, so a tap anywhere calls onClick, and no child handles clicks
 * itself. The rotation state is local to this composable, so each row animates on its own and
 * starts again from 0 when it enters composition.
 */
/**
 * Pixel server row: the configuration's name and detail, or a placeholder when no
 * configuration is selected. The spinning cookie chip holds an encrypted icon while
 * locked, or the globe otherwise.
 */
@Composable
private fun PixelServerRow(
    name: String?,
    detail: String?,
    locked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Slow clockwise turn.
    val t = rememberInfiniteTransition()
    // Linear from 0 to 360 over 60,000 ms gives 6 degrees per second, so the angle is 90 at 15 s.
    // Each repeat restarts at 0, which is the same orientation as 360, so the loop has no visible
    // jump.
    val turn by t.animateFloat(0f, 360f, infiniteRepeatable(tween(60_000, easing = LinearEasing)))
    // Clicks are handled only here. The inner boxes and icons add no click handlers, so every part
    // of the row leads to the same onClick.
    Surface(
        onClick = onClick, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp), color = cs.surfaceContainerLow,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip spins and shows an encrypted glyph while locked, the public
            // globe otherwise.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // matchParentSize lets the cookie fill the fixed 44 dp box without changing its
                // measured size. The Icon is a sibling drawn after it, so the icon sits on top.
                Box(
                    Modifier
                        .matchParentSize()
                        // The rotation is applied on its own layer before clipping,
                        // so the cookie shape turns while the icon stays upright.
                        .graphicsLayer { rotationZ = turn }
                        .clip(MaterialShapes.Cookie4Sided.toShape())
                        .background(cs.primary),
                )
                // A null content description marks the icon as decorative, so the text lines carry
                // the meaning for accessibility.
                Icon(
                    painterResource(
                        if (locked) Res.drawable.ic_encrypted else Res.drawable.ic_public,
                    ),
                    null, Modifier.size(22.dp), tint = cs.onPrimary,
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text the width left after the fixed parts: 24 dp of padding,
            // the 44 dp chip, 14 dp and 8 dp spacers and the 34 dp chevron, 124 dp in all. Long
            // names end in an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    name ?: stringResource(Res.string.home_select_config), color = cs.onSurface,
                    style = MaterialTheme.typography.titleMediumEmphasized, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    // Without a detail, the hint depends on whether a configuration
                    // is selected and whether the vault is locked.
                    detail ?: stringResource(
                        when {
                            // The name check comes first, so with no name and locked true the text
                            // is still home_no_config_body. A non-null detail skips this whole
                            // choice.
                            name == null -> Res.string.home_no_config_body
                            locked -> Res.string.home_tap_to_change_vault
                            else -> Res.string.home_tap_to_change
                        },
                    ), color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.width(8.dp))
            // onSurface at 6% alpha gives a faint circle that follows the theme in both light and
            // dark schemes.
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(cs.onSurface.copy(alpha = 0.06f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(Res.drawable.ic_chevron_right), null, Modifier.size(20.dp), tint = cs.onSurfaceVariant)
            }
        }
    }
}

/*
 * Draws one statistic tile: a rotating cookie-shaped badge holding an icon, a one-line label, an
 * animated value with its unit, and a byte total beneath. The caller supplies the value and unit
 * already formatted, while the total arrives as a raw Long and is formatted here. The rotation
 * comes from a State the caller drives.
 */
/** A stat tile: a shaped icon badge, a label, a rolling value with its unit, and a total. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun PixelStat(
    icon: DrawableResource,
    label: String,
    value: String,
    unit: String,
    total: Long,
    busy: Boolean,
    badge: Color,
    onBadge: Color,
    turnState: State<Float>,
) {
    val cs = MaterialTheme.colorScheme
    // Each read of a delegated local calls getValue, and the only read is inside the graphicsLayer
    // block, so a new angle only redraws the layer instead of recomposing the tile.
    val turn by turnState
    Surface(
        shape = MaterialTheme.shapes.large,
        color = cs.surfaceContainerHigh,
        contentColor = cs.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36dp box stacks its children in order: the badge is drawn first, underneath,
            // and the icon on top.
            Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                // Because graphicsLayer comes before clip and background, the clipped shape and
                // its fill rotate together, while the sibling Icon stays upright. matchParentSize
                // fills the 36dp box without affecting how the box is measured.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        // Rotates the badge shape by the current turn angle.
                        .graphicsLayer { rotationZ = turn }
                        .clip(MaterialShapes.Cookie4Sided.toShape())
                        .background(badge),
                )
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = onBadge,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The weight gives the text column all width left after the badge and spacer, so a
            // long label ellipsizes instead of widening the tile.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Bottom alignment plus the unit's 3dp bottom padding seats the smaller unit near
                // the foot of the taller value text.
                Row(verticalAlignment = Alignment.Bottom) {
                    // While busy, the value uses the stronger onSurface colour, otherwise the
                    // muted variant.
                    RollingText(
                        text = value,
                        style = MaterialTheme.typography.titleLargeEmphasized,
                        color = if (busy) cs.onSurface else cs.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = unit,
                        modifier = Modifier.padding(bottom = 3.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = cs.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // The total is formatted with formatBytes, then passed through tabularDigits.
                Text(
                    text = tabularDigits(total.formatBytes()),
                    style = MaterialTheme.typography.labelSmall,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/*
 * Renders a string as a row of per-character cells so that when the text changes, only the
 * positions whose character differs animate. Each cell is an AnimatedContent keyed by its index.
 * Its transition pairs a vertical slide driven by the caller's spec with a fixed 120 ms fade,
 * clipped to the cell's bounds. Digits get digitStyle and every other character gets style, both
 * in one color.
 */
// Rolling text animation: a row of characters where each character change
// slides vertically, with the direction set by whether the new character
// sorts after the old one.
@Composable
private fun rollingTextBody(
    modifier: Modifier,
    text: String,
    roll: FiniteAnimationSpec<IntOffset>,
    digitStyle : TextStyle,
    style: TextStyle,
    color : Color
) {
    // Top alignment keeps cells lined up at their top edge even when digitStyle and style give
    // them different heights.
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        // If the text grows, the new trailing positions enter composition fresh and show without a
        // slide. If it shrinks, the extra positions simply leave composition.
        text.forEachIndexed { index, c ->
            // Each position keeps its own animation state
            key(index) {
                // A transition runs only when c differs from the character previously at this
                // index. An unchanged character stays put.
                AnimatedContent(
                    targetState = c,
                    label = "rolling-char",
                    transitionSpec = remember(roll) {
                        {
                            // Chars compare by UTF-16 code. Going from '3' to '7' gives up = true,
                            // so the new glyph enters from one full height below while the old one
                            // exits upward. Going from '7' to '3' reverses both. remember(roll)
                            // rebuilds this lambda only when the spec changes.
                            val up = targetState > initialState
                            (slideInVertically(roll) { if (up) it else -it } +
                                    fadeIn(tween(120))) togetherWith (
                                    slideOutVertically(roll) { if (up) -it else it } +
                                            fadeOut(tween(120))
                                    ) using SizeTransform(clip = true)
                        }
                    },
                ) { char ->
                    Text(
                        text = char.toString(),
                        style = if (char.isDigit()) digitStyle else style,
                        color = color,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/*
 * Lays out the home screen's three stacked regions: the top column, the stage box and the footer
 * column. They are emitted directly into the caller, so the parent composable decides how they are
 * arranged. The connection state picks which card fills the stage, and `live` gates both the fault
 * banner and the proxy address chip. Callbacks pass straight through to child composables. The
 * only logic added here is the guarded toggle lambda and the clipboard copy, and `clock` and
 * `celebrate` are read here but not owned.
 */
/**
 * Home body: top bar with the live fault banner, the stage holding either the
 * error card or the hero card, and a footer with the local proxy address and the locked note.
 */
@Composable
private fun ColumnScope.PixelHomeBody(
    ui: ConnectionUiState,
    animate: Boolean,
    onSecretUnlocked: () -> Unit,
    onShowLogs: () -> Unit,
    live: Boolean,
    info: NetworkInfo,
    onToggleConnection: () -> Unit,
    onBrowseConfigs: () -> Unit,
    showConnectionInfo: Boolean,
    clock: State<Float>,
    compact: Boolean,
    haptics: HapticFeedback,
    onBurst: () -> Unit,
    onStatusTap: () -> Unit,
    infoExpanded: Boolean,
    onOpenInfo: (InfoFocus) -> Unit,
    onCloseInfo: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshInfo: () -> Unit,
    celebrate: MutableIntState,
    localProxyAddress: String?,
    cs: ColorScheme,
    lockedNote: String?,
) {
    Column(Modifier.fillMaxWidth()) {
        PortalTopBar(ui.state, animate, onSecretUnlocked, onShowLogs)
        // Only a live connection reports its health fault.
        val health = if (live) info.fault else null
        // The inner null check lets `health` smart-cast to non-null for HealthBanner, while
        // visibility is driven by the same condition.
        AnimatedVisibility(visible = health != null) {
            if (health != null) HealthBanner(health, onShowLogs)
        }
    }
    // The stage is tagged with the id "home-stage" through layoutId, so a parent layout can find
    // it by that id; it takes the height the column has left.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .layoutId("home-stage")
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // Only the Error state replaces the hero card; every other state, including Disconnecting,
        // shows the hero card.
        if (ui.state == ConnectionState.Error) {
            PixelErrorCard(ui.error, onToggleConnection, onBrowseConfigs, onShowLogs)
        } else {
            // Reading `celebrate.intValue` here makes every change to that counter recompose this
            // body and pass the new value to the hero card.
            PixelHeroCard(
                ui,
                info,
                showConnectionInfo,
                animate,
                clock,
                celebrate.intValue,
                compact,
                remember(ui, haptics, onToggleConnection) {
                    {
                        // Ignore taps while a disconnect is still in progress.
                        if (ui.state != ConnectionState.Disconnecting) {
                            // The LongPress haptic fires before the toggle runs. The lambda is
                            // remembered with `ui` as a key, so the Disconnecting check always
                            // sees the current state rather than the state from its first
                            // composition.
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            onToggleConnection()
                        }
                    }
                },
                onBurst,
                onStatusTap,
                infoExpanded,
                onOpenInfo,
                onCloseInfo,
                onRefreshPing,
                onRefreshPlace,
                onRefreshInfo,
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both conditions must hold. A non-null address is hidden while the connection is not
        // live.
        if (localProxyAddress != null && live) {
            // The platform and the "copied" text are resolved during composition, because
            // CompositionLocal and stringResource can only be read in composable scope, not inside
            // the click lambda.
            val platform = LocalPlatform.current
            val copied = stringResource(Res.string.copied)
            Spacer(Modifier.height(8.dp))
            // Keying the click handler on the platform, the address and the text rebuilds it only
            // when one of them changes, so the copy always uses the current address.
            Surface(
                onClick = remember(platform, localProxyAddress, copied) {
                    {
                        platform.copyToClipboard(localProxyAddress)
                        platform.toast(copied)
                    }
                },
                shape = CircleShape,
                color = cs.surfaceContainerHigh,
            ) {
                Text(
                    text = localProxyAddress,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                )
            }
        }
        // The locked note does not depend on `live` and shows whenever it is non-null.
        if (lockedNote != null) {
            // The scroll state lives only while this branch is composed, so hiding and reshowing
            // the note resets it to the top.
            val noteScroll = rememberScrollState()
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = cs.surfaceContainerHigh,
            ) {
                // Because verticalScroll comes before padding, the 16 dp padding scrolls along
                // with the text.
                Text(
                    text = lockedNote,
                    modifier = Modifier
                        .verticalScroll(noteScroll)
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
            }
        }
        // This bottom gap is always present, even when neither the chip nor the note is shown.
        Spacer(Modifier.height(6.dp))
    }
}

/*
 * Small pieces the parts above call: the hero colours and state word per connection state, the
 * live fault banner, the expanded details panel, the fact-chip sizes and the country name.
 */

/** Fact chip insets, the same as [FactChipContent]'s. */
private val FACT_CHIP_HORIZONTAL_PADDING = 12.dp
private val FACT_CHIP_VERTICAL_PADDING = 6.dp

/** The neon lock beside the place chip; larger when the exit address is IPv6. */
private val NEON_LOCK_SIZE = 14.dp
private val NEON_LOCK_BOTH_SIZE = 18.dp

/** The traffic cards' number face. The app ships no Space Grotesk font, so the system sans is used. */
private val SpaceGrotesk: FontFamily = FontFamily.SansSerif

/** The hero card's container colour for [state]. */
@Composable
private fun pixelHeroTarget(state: ConnectionState): Color {
    val cs = MaterialTheme.colorScheme
    return when (state) {
        ConnectionState.Connected -> cs.tertiaryContainer
        ConnectionState.Error -> cs.errorContainer
        else -> cs.surfaceContainerHigh
    }
}

/** The hero card's state-word colour for [state]. */
@Composable
private fun pixelHeroInkTarget(state: ConnectionState): Color {
    val cs = MaterialTheme.colorScheme
    return when (state) {
        ConnectionState.Connected -> cs.onTertiaryContainer
        ConnectionState.Error -> cs.onErrorContainer
        else -> cs.onSurface
    }
}

/** The hero card's secondary text colour for [state]. */
@Composable
private fun pixelHeroSubTarget(state: ConnectionState): Color {
    val cs = MaterialTheme.colorScheme
    return when (state) {
        ConnectionState.Connected -> cs.onTertiaryContainer.copy(alpha = 0.8f)
        ConnectionState.Error -> cs.onErrorContainer.copy(alpha = 0.8f)
        else -> cs.onSurfaceVariant
    }
}

/** The word the hero shows for [state]. */
@Composable
private fun stateWord(state: ConnectionState): String = stringResource(
    when (state) {
        ConnectionState.Connected -> Res.string.state_connected
        ConnectionState.Connecting -> Res.string.state_connecting
        ConnectionState.Reconnecting -> Res.string.state_reconnecting
        ConnectionState.Disconnecting -> Res.string.state_disconnecting
        ConnectionState.Error -> Res.string.state_error
        ConnectionState.Idle -> Res.string.state_idle
    },
)

/** The country's name in the user's language, or null for a blank or unknown code. */
private fun localCountry(code: String?): String? {
    if (code.isNullOrBlank()) return null
    val name = Locale("", code).getDisplayCountry(Locale.getDefault())
    return name.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
}

/** One line of fact text. */
@Composable
private fun Relay(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Banner for a fault the live connection reports: its title and headline, and a logs shortcut. */
@Composable
private fun HealthBanner(fault: ConnectionFault, onShowLogs: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = cs.errorContainer,
        contentColor = cs.onErrorContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(fault.title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(fault.headline, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = onShowLogs) { Text(stringResource(Res.string.logs_title)) }
        }
    }
}

/**
 * The expanded connection details: IP, place, ISP, ASN and ping, with refresh buttons for the
 * ping, the place and everything, and a collapse button.
 */
@Composable
private fun PixelDetailsPanel(
    info: NetworkInfo,
    onCollapse: () -> Unit,
    onRefreshPing: () -> Unit,
    onRefreshPlace: () -> Unit,
    onRefreshAll: () -> Unit,
) {
    val place = listOfNotNull(info.city, localCountry(info.countryCode) ?: info.country).joinToString(", ")
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = FACTS_MAX_WIDTH),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        @Composable
        fun line(label: String, value: String?) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                Text(
                    (value?.takeIf { it.isNotBlank() } ?: "—").ltrIsolate(),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        line(stringResource(Res.string.glass_ip_address), info.ip ?: info.ipv4 ?: info.ipv6)
        line(stringResource(Res.string.info_location), place)
        line(stringResource(Res.string.ipd_isp), info.isp)
        line(stringResource(Res.string.ipd_asn), info.asn)
        line(stringResource(Res.string.home_ping), info.pingMs?.let { "$it ms" })
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        ) {
            TextButton(onClick = onRefreshPing, enabled = !info.pingLoading) { Text(stringResource(Res.string.home_ping)) }
            TextButton(onClick = onRefreshPlace, enabled = !info.placeLoading) { Text(stringResource(Res.string.info_location)) }
            TextButton(onClick = onRefreshAll, enabled = !info.loading) { Text(stringResource(Res.string.map_refresh)) }
            TextButton(onClick = onCollapse) { Text(stringResource(Res.string.action_close)) }
        }
    }
}
