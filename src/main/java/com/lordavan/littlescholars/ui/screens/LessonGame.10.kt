package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.R
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.ui.MathGreen
import com.lordavan.littlescholars.ui.MathRed
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.Warm400

@Composable
private fun TrueFalseView(c: Activity.TrueFalse, enabled: Boolean, onAnswer: (Boolean) -> Unit) {
    val lang = com.lordavan.littlescholars.ui.localLang.current

    Column(
        Modifier.padding(vertical = Space.md),
        verticalArrangement = Arrangement.spacedBy(Space.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = { onAnswer(true) },
                enabled = enabled,
                modifier = Modifier.size(140.dp, 70.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MathGreen)
            ) {
                Text(stringResource(R.string.ui_true), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Button(
                onClick = { onAnswer(false) },
                enabled = enabled,
                modifier = Modifier.size(140.dp, 70.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MathRed)
            ) {
                Text(stringResource(R.string.ui_false), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Tap a left chip, then tap the right chip it belongs to. */
@Composable
private fun MatchView(match: Activity.Match, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val lang = com.lordavan.littlescholars.ui.localLang.current
    val pairs = match.pairsL(lang)
    val lefts = pairs.map { it.first }
    // Keyed on match, lang and retryToken so the order reshuffles only for a new activity,
    // language or retry, not on every recomposition.
    val rightsShuffled = remember(match, lang, retryToken) { pairs.map { it.second }.shuffled() }
    // Holds indexes into pairs (left positions) of solved pairs; a retry or language change starts
    // it empty again.
    val matched = remember(match, lang, retryToken) { mutableStateListOf<Int>() }
    // -1 means no left chip is selected.
    var selectedLeft by remember(match, lang, retryToken) { mutableStateOf(-1) }

    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(Space.md),
        verticalAlignment = Alignment.Top
    ) {
        // left column
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            lefts.forEachIndexed { i, label ->
                val done = i in matched
                MatchChip(label, selected = selectedLeft == i, done = done) {
                    // Tapping another left chip replaces the current selection.
                    if (enabled && !done) selectedLeft = i
                }
            }
        }
        // right column
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            rightsShuffled.forEach { right ->
                val origIdx = pairs.indexOfFirst { it.second == right }
                val done = origIdx in matched
                MatchChip(right, selected = false, done = done) {
                    // A right tap does nothing until a left chip is selected.
                    if (enabled && !done && selectedLeft >= 0) {
                        if (pairs[selectedLeft].second == right) {
                            matched.add(selectedLeft)
                            selectedLeft = -1
                            // Success is reported only once the last pair is matched; partial
                            // progress reports nothing.
                            if (matched.size == match.pairs.size) onAnswer(true)
                        } else {
                            // wrong pairing
                            onAnswer(false)
                            selectedLeft = -1
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MatchChip(label: String, selected: Boolean, done: Boolean, onClick: () -> Unit) {
    // Matched chips are disabled so a solved pair cannot be tapped again.
    Button(
        onClick = onClick,
        enabled = !done,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = when {
                done -> MathGreen
                selected -> Warm400
                else -> MaterialTheme.colorScheme.surfaceVariant
            },
            contentColor = when {
                done || selected -> Color.White
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        ),
        contentPadding = PaddingValues(horizontal = Space.sm, vertical = Space.sm),
    ) {
        Text(label, fontSize = 13.sp, maxLines = 3)
    }
}
