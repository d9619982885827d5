package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Space

// ---------- Segmented progress bar (per-answer colored: first-try / hint / current / empties) ----------

/**
 * One segment per entry in states. Colors: primary = first try, accent = after a hint,
 * faded primary = current segment, hairline = not yet answered.
 */
@Composable
private fun SegmentedProgressBar(states: List<SegState>, activeIndex: Int) {
    val t = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.lg, vertical = Space.md),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        states.forEachIndexed { i, state ->
            val color = when {
                // Answered states are checked before the active index, so a segment that is both
                // current and already answered keeps its answer color.
                state == SegState.FirstTry -> t.primary
                state == SegState.AfterHint -> t.accent
                // An activeIndex outside the list, such as -1, leaves no faded segment.
                i == activeIndex -> t.primary.copy(alpha = 0.35f)
                else -> Ink.hairline
            }
            // Equal weights split the remaining width evenly between the 4 dp gaps. The 50 percent
            // corner radius gives each 8 dp bar fully rounded ends.
            Box(
                Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(color)
            )
        }
    }
}
