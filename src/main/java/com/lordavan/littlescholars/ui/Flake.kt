package com.lordavan.littlescholars.ui

import androidx.compose.ui.graphics.Color

/**
 * Immutable settings for one flake; two flakes with equal fields compare equal.
 */
internal data class Flake(
    val x: Float,      // horizontal start
    val delay: Float,  // start offset
    val drift: Float,  // sideways drift
    val size: Float,
    val spin: Float,
    val color: Color,
)
