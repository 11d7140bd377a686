/*
 * The app's Material 3 theme from the botanical palettes in Color.kt (light and dark) and Shapes,
 * and the named colours the screens use, each following the theme in force.
 */
package com.alvodex.ojtranslator.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Maps each listed Material role to its botanical light colour; roles not listed keep Material's
 * light defaults. The error colours are the same ones the dark scheme uses.
 */
private val LightColors = lightColorScheme(
    primary = BotanicalPrimary, onPrimary = BotanicalOnPrimary,
    primaryContainer = BotanicalPrimaryContainer, onPrimaryContainer = BotanicalOnPrimaryContainer,
    secondary = BotanicalSecondary, onSecondary = BotanicalOnSecondary,
    secondaryContainer = BotanicalSecondaryContainer, onSecondaryContainer = BotanicalOnSecondaryContainer,
    tertiary = BotanicalTertiary, onTertiary = BotanicalOnTertiary,
    tertiaryContainer = BotanicalTertiaryContainer, onTertiaryContainer = BotanicalOnTertiaryContainer,
    background = BotanicalBackground, onBackground = BotanicalOnBackground,
    surface = BotanicalSurface, onSurface = BotanicalOnSurface,
    surfaceVariant = BotanicalSurfaceVariant, onSurfaceVariant = BotanicalOnSurfaceVariant,
    outline = BotanicalOutline, outlineVariant = BotanicalOutlineVariant,
    error = StatusRed, errorContainer = StatusRedContainer,
)

/**
 * The dark counterpart of LightColors, with the same StatusRed and StatusRedContainer, so error
 * colours do not change with the theme.
 */
private val DarkColors = darkColorScheme(
    primary = BotanicalDarkPrimary, onPrimary = BotanicalDarkOnPrimary,
    primaryContainer = BotanicalDarkPrimaryContainer, onPrimaryContainer = BotanicalDarkOnPrimaryContainer,
    secondary = BotanicalDarkSecondary, onSecondary = BotanicalDarkOnSecondary,
    secondaryContainer = BotanicalDarkSecondaryContainer, onSecondaryContainer = BotanicalDarkOnSecondaryContainer,
    tertiary = BotanicalDarkTertiary, onTertiary = BotanicalDarkOnTertiary,
    tertiaryContainer = BotanicalDarkTertiaryContainer, onTertiaryContainer = BotanicalDarkOnTertiaryContainer,
    background = BotanicalDarkBackground, onBackground = BotanicalDarkOnBackground,
    surface = BotanicalDarkSurface, onSurface = BotanicalDarkOnSurface,
    surfaceVariant = BotanicalDarkSurfaceVariant, onSurfaceVariant = BotanicalDarkOnSurfaceVariant,
    outline = BotanicalDarkOutline, outlineVariant = BotanicalDarkOutlineVariant,
    error = StatusRed, errorContainer = StatusRedContainer,
)

/**
 * Carries the dark flag to the colour getters below, with a default of false so that outside
 * OjTranslatorTheme they give light colours. Being static, a change recomposes everything under
 * the provider, not only the readers.
 */
private val LocalDarkTheme = staticCompositionLocalOf { false }

@Composable
fun OjTranslatorTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The flag is provided around MaterialTheme, so an explicit darkTheme argument switches both
    // the scheme and the getters together, overriding the system setting for both.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, shapes = Shapes, content = content)
    }
}

/**
 * Status colours are plain values, the same in light and dark, unlike the getters below.
 */
val statusGreen = StatusGreen
val statusAmber = StatusAmber
val statusRed = StatusRed
val statusRedContainer = StatusRedContainer

val botanicalPrimary: Color
    @Composable @ReadOnlyComposable get() = if (LocalDarkTheme.current) BotanicalDarkPrimary else BotanicalPrimary
val botanicalPrimaryContainer: Color
    @Composable @ReadOnlyComposable get() = if (LocalDarkTheme.current) BotanicalDarkPrimaryContainer else BotanicalPrimaryContainer
/**
 * The terracotta shades belong to neither colour scheme and reach screens only through these two
 * getters.
 */
val terracottaPrimary: Color
    @Composable @ReadOnlyComposable get() = if (LocalDarkTheme.current) TerracottaDarkPrimary else TerracottaPrimary
val terracottaContainer: Color
    @Composable @ReadOnlyComposable get() = if (LocalDarkTheme.current) TerracottaDarkContainer else TerracottaContainer
