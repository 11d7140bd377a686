/*
 * Defines the app's fixed colours as Compose Color values built from 0xAARRGGBB literals, all with
 * a fully opaque alpha byte. A light and a dark Botanical set match each other role for role:
 * background, surface, primary, secondary, tertiary, outline and their "on" colours. This lets a
 * theme take one set for each mode. Status and Terracotta values sit beside them, and the closing
 * aliases re-export Botanical entries under Navy, Light and Dark names.
 */
package com.alvodex.ojtranslator.ui.theme

import androidx.compose.ui.graphics.Color

// ── Botanical light palette ─────────────────────────────────────────────────

val BotanicalBackground           = Color(0xFFF4F7F4)
val BotanicalSurface              = Color(0xFFFFFFFF)   // white
val BotanicalSurfaceVariant       = Color(0xFFE8EFEA)
/**
 * Text and icons drawn on this colour use BotanicalOnPrimary, so any change here should keep that
 * pair readable.
 */
val BotanicalPrimary              = Color(0xFF1E5E48)   // eucalyptus green
val BotanicalOnPrimary            = Color(0xFFFFFFFF)
val BotanicalPrimaryContainer     = Color(0xFFD8F2E5)
val BotanicalOnPrimaryContainer   = Color(0xFF0A3F2F)
val BotanicalSecondary            = Color(0xFF2D6A4F)
val BotanicalOnSecondary          = Color(0xFFFFFFFF)
val BotanicalSecondaryContainer   = Color(0xFFD1E7DD)
val BotanicalOnSecondaryContainer = Color(0xFF144530)
val BotanicalTertiary             = Color(0xFFB45309)   // amber
val BotanicalOnTertiary           = Color(0xFFFFFFFF)
val BotanicalTertiaryContainer    = Color(0xFFFEF3C7)
val BotanicalOnTertiaryContainer  = Color(0xFF78350F)
val BotanicalOutline              = Color(0xFFD8E5DD)
val BotanicalOutlineVariant       = Color(0xFFE6EFEA)
/**
 * Shares its value with BotanicalOnSurface, so text looks the same on background and surface.
 */
val BotanicalOnBackground         = Color(0xFF1A2E26)   // dark text
val BotanicalOnSurface            = Color(0xFF1A2E26)
val BotanicalOnSurfaceVariant     = Color(0xFF40594E)   // muted text

// Botanical Dark palette
val BotanicalDarkBackground           = Color(0xFF121915)
val BotanicalDarkSurface              = Color(0xFF1A241F)
val BotanicalDarkSurfaceVariant       = Color(0xFF25332C)
val BotanicalDarkPrimary              = Color(0xFF7DD3B1)
val BotanicalDarkOnPrimary            = Color(0xFF053725)
/**
 * The container and on-container values swap the light palette's pair. This is the light
 * BotanicalOnPrimaryContainer value, and its partner below is the light BotanicalPrimaryContainer.
 * The tertiary pair follows the same swap.
 */
val BotanicalDarkPrimaryContainer     = Color(0xFF0A3F2F)
val BotanicalDarkOnPrimaryContainer   = Color(0xFFD8F2E5)
val BotanicalDarkSecondary            = Color(0xFF95D5B2)
val BotanicalDarkOnSecondary          = Color(0xFF0A3F2F)
val BotanicalDarkSecondaryContainer   = Color(0xFF1B4332)
val BotanicalDarkOnSecondaryContainer = Color(0xFFD1E7DD)
val BotanicalDarkTertiary             = Color(0xFFFBBF24)
val BotanicalDarkOnTertiary           = Color(0xFF451A03)
val BotanicalDarkTertiaryContainer    = Color(0xFF78350F)
val BotanicalDarkOnTertiaryContainer  = Color(0xFFFEF3C7)
val BotanicalDarkOutline              = Color(0xFF2A3830)
val BotanicalDarkOutlineVariant       = Color(0xFF374A40)
val BotanicalDarkOnBackground         = Color(0xFFE8EFEA)
val BotanicalDarkOnSurface            = Color(0xFFE8EFEA)
val BotanicalDarkOnSurfaceVariant     = Color(0xFF9EADA4)

// Semantic status
val StatusGreen           = Color(0xFF16A34A)
/**
 * Same value as BotanicalPrimaryContainer. StatusAmber and its container below match
 * BotanicalTertiary and BotanicalTertiaryContainer. Editing one of these does not update its twin.
 */
val StatusGreenContainer  = Color(0xFFD8F2E5)
val StatusAmber           = Color(0xFFB45309)
val StatusAmberContainer  = Color(0xFFFEF3C7)
val StatusRed             = Color(0xFFDC2626)
val StatusRedContainer    = Color(0xFFFEE2E2)
val StatusBlue            = Color(0xFF2563EB)
val StatusBlueContainer   = Color(0xFFDBEAFE)

// Terracotta palette
val TerracottaPrimary     = Color(0xFFC85A32)
val TerracottaOnPrimary   = Color(0xFFFFFFFF)
val TerracottaContainer   = Color(0xFFFFDBCF)
val TerracottaOnContainer = Color(0xFF3B0900)
val TerracottaDarkPrimary   = Color(0xFFFFB59D)
val TerracottaDarkContainer = Color(0xFF812807)

// Aliases of the Botanical palette
val NavyPrimary            = BotanicalPrimary
/**
 * Each alias copies the Botanical value when the file's properties initialize in declaration
 * order, so it must stay below the value it copies. Changing a Botanical constant changes every
 * alias that points at it.
 */
val NavyOnPrimary          = BotanicalOnPrimary
val NavyPrimaryContainer   = BotanicalPrimaryContainer
val NavyOnPrimaryContainer = BotanicalOnPrimaryContainer
val DarkBackground       = BotanicalDarkBackground
val DarkSurface          = BotanicalDarkSurface
val DarkSurfaceVariant   = BotanicalDarkSurfaceVariant
val DarkOnBackground     = BotanicalDarkOnBackground
val DarkOnSurface        = BotanicalDarkOnSurface
val DarkOnSurfaceVariant = BotanicalDarkOnSurfaceVariant
val LightBackground      = BotanicalBackground
val LightSurface         = BotanicalSurface
val LightSurfaceVariant  = BotanicalSurfaceVariant
val LightOnBackground    = BotanicalOnBackground
val LightOnSurface       = BotanicalOnSurface
val LightOnSurfaceVariant = BotanicalOnSurfaceVariant
