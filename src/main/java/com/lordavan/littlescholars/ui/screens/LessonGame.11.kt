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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.localLang
import com.lordavan.littlescholars.ui.localTheme

@Composable
private fun OrderView(order: Activity.Order, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val lang = localLang.current
    val items = order.itemsL(lang); val answer = order.answerL(lang)
    // Keyed on retryToken as well as order and lang, so a retry or a language switch reshuffles
    // the chips and, with the next line, empties the picks.
    val pool = remember(order, lang, retryToken) { items.shuffled() }
    val picked = remember(order, lang, retryToken) { mutableStateListOf<String>() }
    val t = localTheme.current

    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(t.primary.copy(alpha = 0.08f)).padding(Space.md)) {
        Text(if (picked.isEmpty()) (if (lang == Lang.UR) "درست ترتیب میں ٹیپ کریں" else "Tap in the right order")
             else picked.joinToString("  →  "), color = if (picked.isEmpty()) Ink.faint else Ink.text,
            fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(Space.lg))
    FlowRowCompat {
        pool.forEach { s ->
            val used = picked.contains(s)
            Box(Modifier.padding(4.dp)) {
                // Tap to place in order; tap again to remove. Auto-submits when complete.
                LetterChip(s, enabled = enabled && !used, onClick = {
                    if (s in picked) picked.remove(s) else if (picked.size < answer.size) {
                        // Submits once exactly answer.size chips are placed; the picks must equal
                        // the answer in order, so the same items out of order count as wrong.
                        picked.add(s); if (picked.size == answer.size) onAnswer(picked.toList() == answer)
                    }
                })
            }
        }
    }
    Spacer(Modifier.height(Space.sm))
    // Clear appears only while answering and after at least one pick.
    if (enabled && picked.isNotEmpty()) GhostButton(if (lang == Lang.UR) "⌫ صاف کریں" else "⌫ Clear") { picked.clear() }
}

private fun matchViewValue(state: androidx.compose.runtime.MutableState<Int>): Int = state.value

private fun setMatchViewValue(state: androidx.compose.runtime.MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * While answering, every option is Idle; afterwards the correct one is checked first, so a right
 * pick shows Right, and only a different chosen index shows Wrong.
 */
private fun optionState(enabled: Boolean, chosen: Int, i: Int, answer: Int) =
    if (enabled) OptState.Idle else if (i == answer) OptState.Right else if (i == chosen) OptState.Wrong else OptState.Dim
