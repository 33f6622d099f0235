/*
 * Sets up the app's visual theme. It names a small brand palette and a set of Bs* aliases, then
 * uses them to build one light Material 3 color scheme and a custom type scale.
 * BusinessStarterTheme hands the colors, the type scale and a rounded shape scale to
 * MaterialTheme, so composables inside its content read them through MaterialTheme.colorScheme,
 * typography and shapes.
 */
package com.quameria.businessstarter.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Softly brand palette
val SoftlyWine = Color(0xFF800020)
/**
 * Used as onPrimaryContainer, the content color drawn on top of primaryContainer.
 */
val SoftlyWineDeep = Color(0xFF48172B)
/**
 * The color scheme doesn't use this directly; it is reachable only through the BsSageSoft alias.
 */
val SoftlyRose = Color(0xFFF4DFEA)
val SoftlyTaupe = Color(0xFF69606A)

// Bs* alias names mapped onto the Softly palette
val BsForest = SoftlyWine
/**
 * Each alias holds the same Color value as the Softly constant it names, so changing a Softly
 * value changes the alias too. Keep the aliases declared after their sources.
 */
val BsForestDeep = SoftlyWineDeep
val BsSage = SoftlyTaupe
val BsSageSoft = SoftlyRose
/**
 * Used as the scheme's background. BsPaper below fills both surface and surfaceBright.
 */
val BsCream = Color(0xFFF6F7F9)
val BsPaper = Color.White
val BsInk = Color(0xFF20242E)
val BsMuted = Color(0xFF68707C)
/**
 * Serves as both outlineVariant and surfaceDim, so changing it affects dividers and dim surfaces
 * alike.
 */
val BsLine = Color(0xFFE7E9EE)
/**
 * Material 3's ColorScheme has no warning role, so screens must reference this constant directly.
 */
val BsWarning = Color(0xFF956029)

/**
 * Only a light scheme is built, and no dark or dynamic variant exists, so the app keeps these
 * colors when the system is in dark mode. lightColorScheme fills any role not passed here with
 * library defaults. surfaceTint matches primary, so tonal elevation tints surfaces with the brand
 * color.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = SoftlyWine,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF8EDF2),
    onPrimaryContainer = SoftlyWineDeep,
    
    secondary = Color(0xFF16784F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEDE7EC),
    onSecondaryContainer = Color(0xFF403340),
    
    tertiary = Color(0xFF96617B),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFF3E9EF),
    onTertiaryContainer = Color(0xFF542E40),
    
    error = Color(0xFFB42332),
    onError = Color.White,
    errorContainer = Color(0xFFFFE0E5),
    onErrorContainer = Color(0xFF6C1730),
    
    // Background and surface
    background = BsCream,
    onBackground = BsInk,
    surface = BsPaper,
    onSurface = BsInk,
    surfaceVariant = Color(0xFFF1EDF0),
    onSurfaceVariant = BsMuted,
    
    outline = Color(0xFF7C848E),
    outlineVariant = BsLine,
    
    surfaceDim = BsLine,
    surfaceBright = BsPaper,
    surfaceContainer = Color(0xFFF4F4F6),
    surfaceContainerHigh = Color(0xFFEEEFF2),
    surfaceContainerHighest = Color(0xFFE8E8ED),
    surfaceContainerLow = Color(0xFFFAFBFD),
    surfaceContainerLowest = Color.White,
    
    surfaceTint = SoftlyWine
)

/**
 * Fourteen of the fifteen Typography slots are set here; titleSmall is not passed, so it keeps the
 * library default. Only displayLarge names a font family. The large styles use negative letter
 * spacing to tighten big text, for example 48sp at -1.8sp.
 */
private val MobileType = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        letterSpacing = (-1.8).sp,
        lineHeight = 52.sp,
        fontFamily = FontFamily.SansSerif
    ),
    displayMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        letterSpacing = (-1.3).sp,
        lineHeight = 44.sp
    ),
    displaySmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp,
        letterSpacing = (-1.0).sp,
        lineHeight = 39.sp
    ),
    headlineLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 31.sp,
        letterSpacing = (-0.8).sp,
        lineHeight = 37.sp
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 27.sp,
        letterSpacing = (-0.5).sp,
        lineHeight = 33.sp
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 23.sp,
        letterSpacing = (-0.5).sp,
        lineHeight = 29.sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 27.sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 23.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 24.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 21.sp
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        lineHeight = 18.sp
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )
)

/**
 * Wrap screen content in this so that MaterialTheme lookups resolve to this file's colors, type
 * and shapes.
 */
@Composable
fun BusinessStarterTheme(
    content: @Composable () -> Unit
) {
    // Components map to shape slots by size, so one that uses shapes.medium gets 20dp corners and
    // one that uses extraLarge gets 34dp corners.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(8.dp),
            small = RoundedCornerShape(14.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(26.dp),
            extraLarge = RoundedCornerShape(34.dp)
        ),
        typography = MobileType,
        content = content
    )
}
