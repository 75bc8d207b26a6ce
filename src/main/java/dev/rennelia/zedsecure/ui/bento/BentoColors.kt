/*
 * Holds the colour tokens of one Bento theme variant and resolves them on demand. tone() maps each
 * BentoToneKind to a BentoTone, building the Stage, Lime and Surface tones from plain colour
 * fields. pingColor() sorts a latency into good, mid or bad.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Tokens màu của design system "Bento".
 */
@Immutable
data class BentoColors(
    val dark: Boolean,
    val ground: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val stage: Color,
    val onStage: Color,
    val chipOnStage: Color,
    val goodOnStage: Color,
    val lime: Color,
    val onLime: Color,
    val blue: BentoTone,
    val violet: BentoTone,
    val cyan: BentoTone,
    val pink: BentoTone,
    val coral: BentoTone,
    val good: Color,
    val mid: Color,
    val bad: Color,
    val selected: Color,
    val dock: Color,
    val dockLine: Color,
    val danger: Color,
    val onDanger: Color,
    /** Theme màu vui tươi (pop); mặc định OFF. */
    val colorful: Boolean = false,
) {
    /**
     * Stage, Lime and Surface have no stored tone, so they come from the getters below. The when
     * has no else branch, so a new BentoToneKind will not compile until it is mapped here.
     */
    fun tone(kind: BentoToneKind): BentoTone = when (kind) {
        BentoToneKind.Stage -> stageTone
        BentoToneKind.Lime -> limeTone
        BentoToneKind.Blue -> blue
        BentoToneKind.Violet -> violet
        BentoToneKind.Cyan -> cyan
        BentoToneKind.Pink -> pink
        BentoToneKind.Coral -> coral
        BentoToneKind.Surface -> surfaceTone
    }

    /**
     * Each access builds a new pair from a fill colour and the colour drawn on it, so stage goes
     * with onStage.
     */
    val stageTone: BentoTone get() = BentoTone(stage, onStage)
    val limeTone: BentoTone get() = BentoTone(lime, onLime)
    val surfaceTone: BentoTone get() = BentoTone(surface, ink)

    /** Màu theo độ trễ ping; giá trị <= 0 (không đo được) tính là xấu. */
    fun pingColor(ms: Int): Color = when {
        ms <= 0 -> bad
        // For example, 299 ms is good, 300 to 799 ms is mid, and 800 ms or more is bad.
        ms < 300 -> good
        ms < 800 -> mid
        else -> bad
    }
}
