/*
 * Holds fixed ARGB colors for text, dividers, success and error states, and white, shared as
 * properties of one object.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.ui.graphics.Color

object Ink {
    val text = Color(0xFF20324A)
    val muted = Color(0xFF6B7A8D)
    val faint = Color(0xFF9AA7B5)
    val hairline = Color(0xFFE9E2EE)
    val success = Color(0xFF1E9E5A)
    val successSoft = Color(0xFFE7F6EE)
    val error = Color(0xFFE0524C)
    val errorSoft = Color(0xFFFBECEB)
    val white = Color(0xFFFFFFFF)
}
