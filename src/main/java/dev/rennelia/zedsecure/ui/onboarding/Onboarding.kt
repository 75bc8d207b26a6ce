/*
 * The onboarding shown over the app shell. At first start it asks for the user's region (guessed
 * from the public IP when no VPN hides it, else from the system language), then runs the tour.
 * The tour can also be started later (Tour.start, from the settings hub). Each tour step switches
 * the shell to its tab through syncTourDestination and dims the screen around the step's target,
 * with the caption card placed above or below it (TourCaptionPlacement).
 */
package dev.rennelia.zedsecure.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.ui.bento.Bento
import dev.rennelia.zedsecure.ui.navigation.TopDestination
import dev.rennelia.zedsecure.ui.servers.countryName
import dev.rennelia.zedsecure.ui.syncTourDestination
import java.util.Locale
import kotlin.math.roundToInt

/** The running tour: the shown step, or null when no tour runs. */
object Tour {
    var step by mutableStateOf<TourStep?>(null)
        private set

    /** Starts the tour at its first step. */
    fun start() {
        step = TourStep.entries.first()
    }

    /** Moves to the next step; after the last one the tour ends. */
    fun next() {
        step = step?.let { TourStep.entries.getOrNull(it.ordinal + 1) }
    }

    /** Ends the tour. */
    fun stop() {
        step = null
    }
}

/**
 * Draws the onboarding over the shell. With [firstStart] the region step covers the app until a
 * region is picked; [onFinished] then gets its code and the tour starts. [current] is the shell's
 * selected tab, switched by the tour.
 */
@Composable
fun OnboardingOverlay(current: MutableState<TopDestination>, firstStart: Boolean, onFinished: (region: String) -> Unit) {
    if (firstStart) {
        RegionStep { code ->
            onFinished(code)
            Tour.start()
        }
        return
    }
    Tour.step?.let { TourOverlay(it, current) }
}

/** Guesses the region: the public IP's country unless a VPN hides it, else the system language's. */
internal suspend fun guessRegion(): RegionGuess? {
    if (!isViaVpn()) {
        fetchRegionInfo()?.takeIf { !it.underVpn }?.countryCode?.takeIf { it.length == 2 }?.let {
            return RegionGuess(it.uppercase(Locale.ROOT), RegionSource.Network)
        }
    }
    return Locale.getDefault().country.takeIf { it.length == 2 }?.let { RegionGuess(it, RegionSource.Language) }
}

/** Picks the region from every country, the guess preselected. */
@Composable
private fun RegionStep(onDone: (String) -> Unit) {
    val c = Bento.colors
    var region by remember { mutableStateOf("") }
    var guess by remember { mutableStateOf<RegionGuess?>(null) }
    LaunchedEffect(Unit) {
        guess = guessRegion()
        if (region.isBlank()) guess?.let { region = it.code }
    }
    val items = remember { Locale.getISOCountries().map { it to countryName(it) }.sortedBy { it.second } }
    val listState = rememberLazyListState()
    // The guessed region is scrolled into view.
    LaunchedEffect(guess) {
        val at = items.indexOfFirst { it.first == guess?.code }
        if (at >= 0) listState.scrollToItem((at - 2).coerceAtLeast(0))
    }
    Column(
        Modifier.fillMaxSize().background(c.ground).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Where are you?", style = MaterialTheme.typography.headlineMedium, color = c.ink)
        Text(
            when (guess?.source) {
                RegionSource.Network -> "Guessed from your connection. Change it if it is wrong."
                null -> "Pick the country you connect from."
                else -> "Guessed from your language. Change it if it is wrong."
            },
            color = c.muted,
        )
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                count = items.size,
                key = { items[it].first },
                contentType = RegionStepContentType(RegionStepNullKey, items),
            ) { index -> RegionStepItemContent(items, region, c) { region = it }(this, index) }
        }
        Button(onClick = { onDone(region) }, enabled = region.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
            Text("Continue")
        }
    }
}

/** Dims the app around the step's target and shows its caption with Skip and Next/Done. */
@Composable
private fun TourOverlay(step: TourStep, current: MutableState<TopDestination>) {
    LaunchedEffect(step) { syncTourDestination(step, current) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    var cardHeight by remember { mutableStateOf(0f) }
    val gap = with(LocalDensity.current) { 12.dp.toPx() }
    val target = TourTargets.bounds[step.target]?.translate(-origin)
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .onGloballyPositioned { origin = it.positionInWindow() }
            // Taps outside the card are swallowed so the app below stays still during the tour.
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            drawRect(Color.Black.copy(alpha = 0.6f))
            target?.inflate(gap / 2f)?.let {
                drawRoundRect(Color.Transparent, it.topLeft, it.size, CornerRadius(gap, gap), blendMode = BlendMode.Clear)
            }
        }
        val placement = captionPlacement(target, cardHeight, constraints.maxHeight.toFloat(), gap)
        Card(
            Modifier.padding(horizontal = 20.dp).fillMaxWidth()
                .offset { IntOffset(0, placement.top.roundToInt()) }
                .onSizeChanged { cardHeight = it.height.toFloat() },
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(step.title, style = MaterialTheme.typography.titleMedium)
                Text(step.caption, style = MaterialTheme.typography.bodyMedium)
                Row {
                    Text("${step.ordinal + 1}/${TourStep.entries.size}", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = Tour::stop) { Text("Skip") }
                    Button(onClick = Tour::next) { Text(if (step.ordinal == TourStep.entries.lastIndex) "Done" else "Next") }
                }
            }
        }
    }
}

/**
 * Puts the caption below a target in the upper half of the screen and above one in the lower
 * half, [gap] away and kept on screen; without a target it is centred.
 */
internal fun captionPlacement(target: Rect?, cardHeight: Float, height: Float, gap: Float): TourCaptionPlacement {
    val maxTop = (height - cardHeight).coerceAtLeast(0f)
    if (target == null) return TourCaptionPlacement(maxTop / 2f, below = true)
    val below = target.center.y < height / 2f
    val top = if (below) target.bottom + gap else target.top - gap - cardHeight
    return TourCaptionPlacement(top.coerceIn(0f, maxTop), below)
}
