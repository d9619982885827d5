package com.lordavan.littlescholars.ui.screens

/**
 * Internal, like SegState, so FlashcardsScreen in another file can use these phases.
 */
internal enum class Phase { Idle, Working, Error }
