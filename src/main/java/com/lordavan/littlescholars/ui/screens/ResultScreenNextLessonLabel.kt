/*
 * Composable label for the next-lesson call to action. It takes a RowScope and draws nextLessonCta
 * at 17 sp bold.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.StringSet

internal class ResultScreenNextLessonLabel(
    private val s: StringSet,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // No color is passed, so the text takes the surrounding content color.
        Text(s.nextLessonCta, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
