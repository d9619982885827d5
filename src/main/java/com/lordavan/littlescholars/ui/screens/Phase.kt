package com.lordavan.littlescholars.ui.screens

/**
 * File-private, unlike SegState, so other files cannot use these phases.
 */
private enum class Phase { Idle, Working, Error }
