package dev.rennelia.zedsecure.ui.glass

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Type scale built on top of the Material typography, with fixed sizes,
 * weights, letter spacing and line heights.
 */
object GlassType {

    /**
     * Letter spacing is applied only when [Glass.latin] is set; otherwise
     * 0 sp is returned so callers can pass the value blindly.
     */
    @Composable
    @ReadOnlyComposable
    private fun tracking(latinValue: TextUnit): TextUnit =
        if (Glass.latin) latinValue else 0.sp

    /** 34 / bold. */
    @Composable
    @ReadOnlyComposable
    fun largeTitle(): TextStyle = MaterialTheme.typography.displaySmall.copy(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = tracking((-0.6).sp),
        lineHeight = 41.sp,
    )

    /** 22 / bold. */
    @Composable
    @ReadOnlyComposable
    fun title2(): TextStyle = MaterialTheme.typography.titleLarge.copy(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = tracking((-0.3).sp),
        lineHeight = 28.sp,
    )

    /** 17 / semibold. */
    @Composable
    @ReadOnlyComposable
    fun headline(): TextStyle = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = tracking((-0.25).sp),
        lineHeight = 22.sp,
    )

    /** 17 / regular. */
    @Composable
    @ReadOnlyComposable
    fun body(): TextStyle = MaterialTheme.typography.bodyLarge.copy(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = tracking((-0.25).sp),
        lineHeight = 22.sp,
    )

    /** 15 / regular. */
    @Composable
    @ReadOnlyComposable
    fun subhead(): TextStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = tracking((-0.15).sp),
        lineHeight = 20.sp,
    )

    /** 13 / regular. */
    @Composable
    @ReadOnlyComposable
    fun footnote(): TextStyle = MaterialTheme.typography.bodySmall.copy(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = tracking((-0.05).sp),
        lineHeight = 18.sp,
    )

    /** 12 / regular. */
    @Composable
    @ReadOnlyComposable
    fun caption(): TextStyle = MaterialTheme.typography.labelSmall.copy(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp,
        lineHeight = 15.sp,
    )

    /** 10 / semibold. */
    @Composable
    @ReadOnlyComposable
    fun tabLabel(): TextStyle = MaterialTheme.typography.labelSmall.copy(
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.1.sp,
        lineHeight = 12.sp,
    )

    // Many screens read the styles as properties (`GlassType.body`); these getters give the same
    // styles as the functions above.
    val largeTitle: TextStyle @Composable @ReadOnlyComposable get() = largeTitle()
    val title2: TextStyle @Composable @ReadOnlyComposable get() = title2()
    val headline: TextStyle @Composable @ReadOnlyComposable get() = headline()
    val body: TextStyle @Composable @ReadOnlyComposable get() = body()
    val subhead: TextStyle @Composable @ReadOnlyComposable get() = subhead()
    val footnote: TextStyle @Composable @ReadOnlyComposable get() = footnote()
    val caption: TextStyle @Composable @ReadOnlyComposable get() = caption()
}
