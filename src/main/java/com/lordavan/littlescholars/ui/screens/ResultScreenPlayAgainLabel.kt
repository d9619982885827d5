/*
 * Composable label for the play-again action. It takes a RowScope and draws the playAgain string
 * in muted ink at 15 sp, semibold.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.StringSet

internal class ResultScreenPlayAgainLabel(
    private val s: StringSet,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Styled to match the more-lessons label, so both secondary actions look alike.
        Text(s.playAgain, color = Ink.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
