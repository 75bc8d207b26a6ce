package dev.rennelia.zedsecure.ui.glass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable list of line y-positions. */
private class GlassLines { var ys by mutableStateOf(emptyList<Float>()) }
