/*
 * Composable label for the more-lessons action. It takes a RowScope, matching a row content
 * lambda, and draws the moreLessons string in muted ink at 15 sp, semibold.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.StringSet

internal class ResultScreenMoreLessonsLabel(
    private val s: StringSet,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Same muted 15 sp semibold styling as the play-again label.
        Text(s.moreLessons, color = Ink.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
