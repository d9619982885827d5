package com.lordavan.littlescholars.ui.screens

/**
 * File-private, so only code in this file can refer to these phases.
 */
private enum class HwPhase { Choosing, Typing, Reading, Building, Failed }
