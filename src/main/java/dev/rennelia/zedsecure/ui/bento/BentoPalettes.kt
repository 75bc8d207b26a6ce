/*
 * The Bento colour palettes. Each palette names an accent (the "lime" slot: primary actions and
 * the selected state) and a stage colour (the deep hero tiles); the neutrals, the five pastel tones
 * and the status colours come from the dark or light base. The Accent palette takes its accent from
 * the user's seed colour, and AMOLED turns the dark ground pure black.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import dev.rennelia.zedsecure.domain.model.BentoPalette

/** Builds the BentoColors of every palette. */
object BentoPalettes {
    /** The brand palette in dark mode, used where no style is provided. */
    val brandDark: BentoColors by lazy { of(BentoPalette.Brand, dark = true, seed = Color(0xFFC7F24E), amoledBlack = false) }

    /** The colours of [palette] in dark or light mode; [seed] feeds the Accent palette. */
    fun of(palette: BentoPalette, dark: Boolean, seed: Color, amoledBlack: Boolean): BentoColors {
        val (accent, stage) = when (palette) {
            BentoPalette.Brand -> Color(0xFFC7F24E) to Color(0xFF1F2A1C)
            BentoPalette.Accent -> seed to lerp(seed, Color.Black, 0.72f)
            BentoPalette.Pastel -> Color(0xFFF6C6EA) to Color(0xFF3D3552)
            BentoPalette.Vivid -> Color(0xFFFF5A36) to Color(0xFF1B1F4B)
            BentoPalette.Mono -> Color(0xFFE6E6E6) to Color(0xFF2A2A2A)
            BentoPalette.Citrus -> Color(0xFFFFC928) to Color(0xFF2E2A14)
            BentoPalette.Matcha -> Color(0xFFA8D672) to Color(0xFF24331E)
            BentoPalette.Neon -> Color(0xFF39FF88) to Color(0xFF101820)
            BentoPalette.Pistachio -> Color(0xFFC5E1A5) to Color(0xFF2F3B2A)
            BentoPalette.Ocean -> Color(0xFF5CC8FF) to Color(0xFF0F2A40)
            BentoPalette.Sunset -> Color(0xFFFF8A4C) to Color(0xFF3A1E2E)
            BentoPalette.Berry -> Color(0xFFE05BA0) to Color(0xFF2E1430)
        }
        val onAccent = if (accent.luminance() > 0.4f) Color(0xFF11120D) else Color.White
        val onStage = Color(0xFFF4F4EF)
        return if (dark) {
            val ground = if (amoledBlack) Color.Black else Color(0xFF0E0F0C)
            BentoColors(
                dark = true,
                ground = ground,
                surface = Color(0xFF1A1B17),
                surface2 = Color(0xFF24261F),
                line = Color(0xFF30332A),
                ink = Color(0xFFF2F3EC),
                muted = Color(0xFF9A9C92),
                stage = lerp(stage, Color.White, 0.06f),
                onStage = onStage,
                chipOnStage = lerp(stage, onStage, 0.16f),
                goodOnStage = Color(0xFF9BE15D),
                lime = accent,
                onLime = onAccent,
                blue = BentoTone(Color(0xFF1D2B45), Color(0xFF9CC2FF)),
                violet = BentoTone(Color(0xFF2D2545), Color(0xFFC9B5FF)),
                cyan = BentoTone(Color(0xFF143538), Color(0xFF86E3E0)),
                pink = BentoTone(Color(0xFF3D1F33), Color(0xFFFFAFD9)),
                coral = BentoTone(Color(0xFF44231C), Color(0xFFFFB39E)),
                good = Color(0xFF5BC46A),
                mid = Color(0xFFE8B23A),
                bad = Color(0xFFE5484D),
                // A tint of the accent that ink reads on (the active server row, the picked region).
                selected = lerp(Color(0xFF1A1B17), accent, 0.25f),
                dock = Color(0xFF1E1F1B),
                dockLine = Color(0xFF34362E),
                danger = Color(0xFFFF6B6B),
                onDanger = Color(0xFF2D0000),
            )
        } else {
            BentoColors(
                dark = false,
                ground = Color(0xFFF3F2EC),
                surface = Color.White,
                surface2 = Color(0xFFE9E8E0),
                line = Color(0xFFDAD8CE),
                ink = Color(0xFF15160F),
                muted = Color(0xFF6B6C63),
                stage = stage,
                onStage = onStage,
                chipOnStage = lerp(stage, onStage, 0.16f),
                goodOnStage = Color(0xFF9BE15D),
                lime = accent,
                onLime = onAccent,
                blue = BentoTone(Color(0xFFDCE8FF), Color(0xFF1C3F7A)),
                violet = BentoTone(Color(0xFFE9E0FF), Color(0xFF48307F)),
                cyan = BentoTone(Color(0xFFD3F3F1), Color(0xFF0F5653)),
                pink = BentoTone(Color(0xFFFFE0F0), Color(0xFF7A1F53)),
                coral = BentoTone(Color(0xFFFFE2DA), Color(0xFF7D2A17)),
                good = Color(0xFF2E9A3E),
                mid = Color(0xFFB7860B),
                bad = Color(0xFFD13438),
                selected = lerp(Color.White, accent, 0.35f),
                dock = Color.White,
                dockLine = Color(0xFFDAD8CE),
                danger = Color(0xFFFFDAD6),
                onDanger = Color(0xFF410002),
            )
        }
    }
}
