/*
 * Defines three ready-made color themes, the list of them, a composition local carrying the
 * current theme, and a lookup by id. Both the lookup and the local fall back to PinkTheme:
 * themeById does so for an unknown or null id, and LocalTheme does so when no value is provided
 * above the reader.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val PinkTheme = ThemeSpec(
    id = "pink", label = "Pink", emoji = "\uD83C\uDF38",   // 🌸
    primary = Color(0xFFFF4D8D), primaryDark = Color(0xFFE0357A),
    accent = Color(0xFFFFB300), accentSoft = Color(0xFFFFF1C7),
    canvas = Color(0xFFFFF7FB), surface = Color(0xFFFFFFFF),
    tiles = listOf(
        Color(0xFFFF6FA5), Color(0xFFFF9E7A), Color(0xFFFFC24B), Color(0xFFB98BFF),
        Color(0xFF5CC8A6), Color(0xFF66B2FF), Color(0xFFF47BB0), Color(0xFF8FD16B), Color(0xFFFF8FB1),
    ),
    heroStops = listOf(Color(0xFFFF4D8D), Color(0xFFFF7E9D), Color(0xFFFFA36B)),
)

/**
 * Shares accent, accentSoft and surface with PinkTheme; only the primary, canvas, tile and hero
 * colors differ.
 */
val BlueTheme = ThemeSpec(
    id = "blue", label = "Blue", emoji = "\uD83D\uDC99",   // 💙
    primary = Color(0xFF2E7DF6), primaryDark = Color(0xFF1C5FD0),
    accent = Color(0xFFFFB300), accentSoft = Color(0xFFFFF1C7),
    canvas = Color(0xFFF2F8FF), surface = Color(0xFFFFFFFF),
    tiles = listOf(
        Color(0xFF3C8DFF), Color(0xFF00B8D4), Color(0xFF2BC4A8), Color(0xFF5C6BC0),
        Color(0xFF42A5F5), Color(0xFF26A69A), Color(0xFF7E8CE0), Color(0xFF4DB6AC), Color(0xFF1E88E5),
    ),
    heroStops = listOf(Color(0xFF2E7DF6), Color(0xFF4FA0FF), Color(0xFF00C2D6)),
)

/**
 * Uses five gradient stops, unlike the three in the other themes; a color-list linearGradient
 * spreads any count evenly.
 */
val RainbowTheme = ThemeSpec(
    id = "rainbow", label = "Rainbow", emoji = "\uD83C\uDF08",   // 🌈
    primary = Color(0xFF7C4DFF), primaryDark = Color(0xFF5E35D6),
    accent = Color(0xFFFF6F00), accentSoft = Color(0xFFFFE7C2),
    canvas = Color(0xFFFBF7FF), surface = Color(0xFFFFFFFF),
    tiles = listOf(
        Color(0xFFFF5C7C), Color(0xFFFF8A3D), Color(0xFFFFC233), Color(0xFF6FCF55),
        Color(0xFF2BC4A8), Color(0xFF38A1F5), Color(0xFF6C7BFF), Color(0xFFA86BFF), Color(0xFFFF6FD8),
    ),
    heroStops = listOf(Color(0xFFFF5C7C), Color(0xFFFFB23D), Color(0xFF6FCF55), Color(0xFF38A1F5), Color(0xFFA86BFF)),
)

/**
 * This order decides which theme themeById returns if two ever share an id, because firstOrNull
 * takes the first match.
 */
val ALL_THEMES = listOf(PinkTheme, BlueTheme, RainbowTheme)

/**
 * As a static local, changing the provided theme recomposes everything under the provider, not
 * only the composables that read it.
 */
val LocalTheme: ProvidableCompositionLocal<ThemeSpec> = staticCompositionLocalOf { PinkTheme }

/**
 * Matches by exact, case-sensitive id, so "blue" returns BlueTheme while "Blue" or null returns
 * PinkTheme.
 */
fun themeById(id: String?): ThemeSpec = ALL_THEMES.firstOrNull { it.id == id } ?: PinkTheme
