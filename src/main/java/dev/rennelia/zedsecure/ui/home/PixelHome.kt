/*
 * Private layout and animation constants for the home screen, including the spring specs for the
 * door, panel and panel-size animations.
 */
package dev.rennelia.zedsecure.ui.home

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

private const val BURST_BITS = 16

/**
 * Maximum width of the brand fact rows.
 */
private val FACTS_MAX_WIDTH = 264.dp
/**
 * OpenType feature tag for tabular figures, which gives every digit the same width.
 */
private const val TABULAR = "tnum"

/**
 * All three springs share stiffness 400, and damping below 1 overshoots, so this door spring at
 * 0.7 bounces most and the size spring at 0.82 least.
 */
private val DoorSpring: SpringSpec<Dp> = spring<Dp>(dampingRatio = 0.7f, stiffness = 400f)
private val PanelSpring: SpringSpec<Float> = spring<Float>(dampingRatio = 0.75f, stiffness = 400f)
private val PanelSizeSpring: SpringSpec<IntSize> = spring<IntSize>(dampingRatio = 0.82f, stiffness = 400f)
