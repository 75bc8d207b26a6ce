/*
 * Picks the app's typography: the font family follows the language (Vazirmatn for Persian script)
 * and the design (Inter with Inter Display headings for Glass, Google Sans for Bento and the
 * Material designs). Every Material text style keeps its sizes and takes the chosen family.
 */
package dev.rennelia.zedsecure.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.UiFont
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.googlesans_bold
import dev.rennelia.zedsecure.shared.resources.googlesans_medium
import dev.rennelia.zedsecure.shared.resources.googlesans_regular
import dev.rennelia.zedsecure.shared.resources.googlesans_semibold
import dev.rennelia.zedsecure.shared.resources.inter_bold
import dev.rennelia.zedsecure.shared.resources.inter_medium
import dev.rennelia.zedsecure.shared.resources.inter_regular
import dev.rennelia.zedsecure.shared.resources.inter_semibold
import dev.rennelia.zedsecure.shared.resources.interdisplay_bold
import dev.rennelia.zedsecure.shared.resources.interdisplay_semibold
import dev.rennelia.zedsecure.shared.resources.vazirmatn_bold
import dev.rennelia.zedsecure.shared.resources.vazirmatn_medium
import dev.rennelia.zedsecure.shared.resources.vazirmatn_regular
import dev.rennelia.zedsecure.shared.resources.vazirmatn_semibold
import org.jetbrains.compose.resources.Font

/** The Material typography for [languageTag] in [design]; [font] Auto is the only choice so far. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun typographyFor(languageTag: String, design: AppDesign, font: UiFont): Typography {
    // Only the primary subtag before the first hyphen is compared, and case-sensitively: "fa-IR"
    // and "fa" match, while "FA" and "fas" do not.
    val persian = languageTag.substringBefore('-') == "fa"
    // Persian overrides the Glass design, so Persian in Glass gets Vazirmatn and no Inter at all.
    val glass = design == AppDesign.Glass && !persian
    // The order of the conditions sets the priority: Persian first, then Glass, then Google Sans
    // for every other case.
    val body: FontFamily = when {
        persian -> vazirmatn()
        glass -> inter()
        else -> googleSans()
    }
    // Inter's headings use its display cut; the other families set headings in themselves.
    val headings = if (glass) interDisplay() else body
    // The default Typography supplies sizes, weights, line heights and spacing; only the family is
    // swapped.
    val base = Typography()
    // Both helpers capture the families chosen above. They copy a style and change nothing but its
    // fontFamily.
    fun TextStyle.body() = copy(fontFamily = body)
    fun TextStyle.head() = copy(fontFamily = headings)
    // Display and headline styles take the heading family, while title, body and label styles take
    // the body family.
    return Typography(
        displayLarge = base.displayLarge.head(),
        displayMedium = base.displayMedium.head(),
        displaySmall = base.displaySmall.head(),
        headlineLarge = base.headlineLarge.head(),
        headlineMedium = base.headlineMedium.head(),
        headlineSmall = base.headlineSmall.head(),
        titleLarge = base.titleLarge.body(),
        titleMedium = base.titleMedium.body(),
        titleSmall = base.titleSmall.body(),
        bodyLarge = base.bodyLarge.body(),
        bodyMedium = base.bodyMedium.body(),
        bodySmall = base.bodySmall.body(),
        labelLarge = base.labelLarge.body(),
        labelMedium = base.labelMedium.body(),
        labelSmall = base.labelSmall.body(),
    )
}

/**
 * Four files cover Normal to Bold. Other weights, such as Light, are resolved by Compose's weight
 * matching against these entries.
 */
@Composable
private fun inter() = FontFamily(
    Font(Res.font.inter_regular, FontWeight.Normal),
    Font(Res.font.inter_medium, FontWeight.Medium),
    Font(Res.font.inter_semibold, FontWeight.SemiBold),
    Font(Res.font.inter_bold, FontWeight.Bold),
)

/**
 * The semibold file is registered for Normal too, so a heading asking for Normal renders semibold.
 * With no Medium entry, Medium is resolved by weight matching.
 */
@Composable
private fun interDisplay() = FontFamily(
    Font(Res.font.interdisplay_semibold, FontWeight.Normal),
    Font(Res.font.interdisplay_semibold, FontWeight.SemiBold),
    Font(Res.font.interdisplay_bold, FontWeight.Bold),
)

/**
 * Same four weights as Inter. This family serves Bento and the Material designs outside Persian.
 */
@Composable
private fun googleSans() = FontFamily(
    Font(Res.font.googlesans_regular, FontWeight.Normal),
    Font(Res.font.googlesans_medium, FontWeight.Medium),
    Font(Res.font.googlesans_semibold, FontWeight.SemiBold),
    Font(Res.font.googlesans_bold, FontWeight.Bold),
)


/**
 * Used for Persian in every design, Glass included.
 */
@Composable
private fun vazirmatn() = FontFamily(
    Font(Res.font.vazirmatn_regular, FontWeight.Normal),
    Font(Res.font.vazirmatn_medium, FontWeight.Medium),
    Font(Res.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(Res.font.vazirmatn_bold, FontWeight.Bold),
)

