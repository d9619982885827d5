/*
 * Bundles one theme's id, display label, emoji and colors, and derives a gradient brush and
 * wrapped tile colors from its lists; with nine tiles, tile(-1) gives tiles[8].
 */
package com.lordavan.littlescholars.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class ThemeSpec(
    val id: String,
    val label: String,
    val emoji: String,
    val primary: Color,
    val primaryDark: Color,
    val accent: Color,
    val accentSoft: Color,
    val canvas: Color,
    val surface: Color,
    val tiles: List<Color>,
    val heroStops: List<Color>,
) {
    /**
     * Creates a new Brush on every read from the theme's current stops.
     */
    val heroGradient: Brush get() = Brush.linearGradient(heroStops)

    // Wraps any index, including negative ones, into the tile palette.
    fun tile(i: Int): Color = tiles[((i % tiles.size) + tiles.size) % tiles.size]
}
