package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.Space

// True/false question view: lays out its two answer buttons in a row and records the chosen one.
@Composable
private fun TrueFalseView(
    tf: Activity.TrueFalse,
    enabled: Boolean,
    retryToken: Int,
    onAnswer: (Boolean) -> Unit,
) {
    val s = LocalStrings.current
    // Keyed on the question and retryToken, so a new question or a retry clears the pick back to
    // -1, meaning nothing chosen.
    var chosen by remember(tf, retryToken) { mutableStateOf(-1) } // 0 = true, 1 = false
    val correct = if (tf.answer) 0 else 1

    tf.emoji?.let { BigEmoji(it) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The label order must stay true-then-false, since index 0 is read as true everywhere.
        listOf(s.trueLabel, s.falseLabel).forEachIndexed { i, label ->
            Box(modifier = Modifier.weight(1f)) {
                OptionButton(
                    label = label,
                    enabled = true,
                    state = optionState(enabled, chosen, i, correct),
                    onClick = {
                        if (enabled) {
                            chosen = i
                            // Reports correctness, not the pick: with answer false, tapping index
                            // 1 gives false == false, so true.
                            onAnswer((i == 0) == tf.answer)
                        }
                    },
                )
            }
        }
    }
}
