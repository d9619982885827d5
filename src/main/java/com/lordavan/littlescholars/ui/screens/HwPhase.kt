package com.lordavan.littlescholars.ui.screens

/**
 * Internal, so the homework screens in other files can refer to these phases.
 */
internal enum class HwPhase { Choosing, Typing, Reading, Building, Failed }
