package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StringSet

// This excerpt holds the lesson game's shared helpers: a large emoji label, a tinted
// round icon button, a centred wrapping row, a shuffle that tries to avoid the original
// order and a tier label lookup.

@Composable
private fun BigEmoji(emoji: String) {
    Box(Modifier.fillMaxWidth().padding(bottom = Space.lg), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 72.sp)
    }
}

@Composable
private fun RoundIconButtonTinted(emoji: String, onClick: () -> Unit) {
    val t = LocalTheme.current
    // RoundedCornerShape(50) means 50 percent, so the 44dp square is clipped to a circle.
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(t.primary.copy(alpha = 0.12f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(emoji, fontSize = 20.sp) }
}

/** Wrap helper: lays its content out in a full-width, centred row that wraps onto
 *  further lines when it runs out of space. */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun FlowRowCompat(content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.Top,
        content = { content() }
    )
}

private fun <T> scramble(list: List<T>): List<T> {
    // Empty and single-item lists have only one order, so they come back unchanged.
    if (list.size < 2) return list
    var out = list.shuffled(); var tries = 0
    // Equality is by element, so a list of equal items always matches. The five-retry cap ends the
    // loop, and the original order may still be returned.
    while (out == list && tries < 5) { out = list.shuffled(); tries++ }
    return out
}

/**
 * Only 1 and 3 have their own labels. 2, 0 and any other value fall back to the challenger label.
 */
private fun StringSet.tierChip(tier: Int) = when (tier) { 1 -> tierExplorer; 3 -> tierChampion; else -> tierChallenger }
