package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Space

// Shows the emoji to count, then numbered chips from 1 to max; the first chip picked is the answer.
@Composable
private fun CountView(
    c: Activity.Count,
    enabled: Boolean,
    retryToken: Int,
    onAnswer: (Boolean) -> Unit,
) {
    // -1 means no chip is picked yet. Keying on retryToken clears the pick on a retry, and keying
    // on c clears it for a new activity.
    var chosen by remember(c, retryToken) { mutableStateOf(-1) }
    val colors = LocalTheme.current
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(colors.primary.copy(alpha = .08f)).padding(Space.lg),
        contentAlignment = Alignment.Center,
    ) {
        FlowRowCompat {
            // Draws one emoji per item to count. If n is 0, the box stays empty.
            for (i in 0 until c.n) {
                Text(c.emoji, Modifier.padding(4.dp), fontSize = 40.sp)
            }
        }
    }
    Spacer(Modifier.height(Space.lg))
    FlowRowCompat {
        (1..c.max).forEach { v ->
            Box(Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
                // The click handler is remembered against enabled and chosen, so it always sees
                // their current values.
                NumberChip(
                    v.toString(),
                    optionState(enabled, chosen, v, c.n),
                    remember(enabled, chosen, v, onAnswer, c) {
                        {
                            // Only the first tap while enabled counts, so onAnswer fires at most
                            // once per activity or retry.
                            if (enabled && chosen == -1) {
                                chosen = v
                                onAnswer(v == c.n)
                            }
                        }
                    },
                )
            }
        }
    }
}
