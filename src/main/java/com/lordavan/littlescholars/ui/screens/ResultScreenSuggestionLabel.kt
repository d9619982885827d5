/*
 * Composable label for a suggested tier change. It reads the suggestion's direction to pick
 * between two strings and draws the chosen text in the theme's primary color at 15 sp bold.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.engine.TierSuggestion
import com.lordavan.littlescholars.ui.StringSet
import com.lordavan.littlescholars.ui.ThemeSpec

internal class ResultScreenSuggestionLabel(
    private val suggestion: TierSuggestion.Change,
    private val s: StringSet,
    private val t: ThemeSpec,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // When up is true the label offers the champion tier, otherwise the warm-up.
        val label = if (suggestion.up) s.tryChampionCta else s.warmUpSuggestion
        // The primary color and bold weight set it apart from the muted play-again and
        // more-lessons labels.
        Text(label, color = t.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
