/*
 * Builds the Bento text styles by copying a Material 3 typography slot from the current theme and
 * overriding size, line height, weight and letter spacing, so the theme's font family carries
 * through. Every function reads MaterialTheme, so each must be called during composition. display
 * also reads Bento.prefs.title. Negative spacing scales with font size and applies only when
 * Bento.latin is true; otherwise it is zero.
 */
package dev.rennelia.zedsecure.ui.bento

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.model.BentoTitle

/**
 * Типографика Bento-кита; размер display-заголовка задаётся [Bento.prefs].
 * Все стили строятся на базе m3-темы: семейство шрифтов не зашивается
 * в код, поэтому подключённый кастомный шрифт темы подхватится автоматически.
 */
object BentoType {
    /** Display-заголовок. */
    @Composable
    fun display(): TextStyle {
        val tb = Bento.prefs.title
        val m3 = MaterialTheme.typography.displayMedium
        // The when covers every BentoTitle value. For example, Large gives a 42sp font on a 48sp
        // line.
        val (size, line) = when (tb) {
            BentoTitle.Huge -> 50 to 56
            BentoTitle.Large -> 42 to 48
            BentoTitle.Compact -> 34 to 40
        }
        // With Large and Bento.latin, the spacing is -42 × 0.033 ≈ -1.39sp, which tightens the
        // large glyphs.
        return m3.copy(
            fontSize = size.sp,
            lineHeight = line.sp,
            letterSpacing = if (Bento.latin) (-size * 0.033f).sp else 0.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /** Жирный заголовок заданного размера. */
    @Composable
    fun title(size: TextUnit, tight: Boolean = true): TextStyle {
        val m3 = MaterialTheme.typography.titleLarge
        // The line height is 1.18 × size, so a 20sp title gets a 23.6sp line. Negative spacing
        // also needs tight to be true.
        return m3.copy(
            fontSize = size,
            lineHeight = size * 1.18f,
            letterSpacing = if (Bento.latin && tight) (-size.value * 0.022f).sp else 0.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /** Мелкие подписи, 12sp. */
    @Composable
    fun caption(): TextStyle {
        val m3 = MaterialTheme.typography.labelMedium
        return m3.copy(
            fontSize = 12.sp,
            lineHeight = 16.sp,
            letterSpacing = if (Bento.latin) 0.9.sp else 0.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /** Числа с табулярными цифрами. */
    @Composable
    fun number(size: TextUnit, weight: FontWeight = FontWeight.SemiBold): TextStyle {
        val m3 = MaterialTheme.typography.titleLarge
        // The line height is 1.08 × size. Tabular digits keep the width of changing numbers
        // steady.
        return m3.copy(
            fontSize = size,
            lineHeight = size * 1.08f,
            letterSpacing = if (Bento.latin) (-size.value * 0.025f).sp else 0.sp,
            fontWeight = weight,
            fontFeatureSettings = "tnum", // табулярные цифры — неподвижная ширина
        )
    }

    /** Тело/описания, 13sp. */
    @Composable
    fun body(): TextStyle {
        val m3 = MaterialTheme.typography.bodyMedium
        return m3.copy(fontSize = 13.sp, lineHeight = 18.sp)
    }

    /** Заголовок строки. */
    @Composable
    fun rowTitle(): TextStyle {
        val m3 = MaterialTheme.typography.titleMedium
        return m3.copy(
            fontSize = 15.5.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Several screens read these styles as properties (`BentoType.body`); the getters give the
    // same styles as the functions above.
    val display: TextStyle @Composable get() = display()
    val caption: TextStyle @Composable get() = caption()
    val body: TextStyle @Composable get() = body()
    val rowTitle: TextStyle @Composable get() = rowTitle()
}
