package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Space

// ---------- Spell ----------
// Shows the target word's scrambled letter chips, the answer built so far, and a clear button.
@Composable
private fun SpellView(act: Activity.Spell, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val theme = LocalTheme.current
    val lang = LocalLang.current
    // Uppercasing keeps chips and comparison in one case, e.g. "Cat" becomes "CAT".
    val target = act.word.uppercase()
    // Keyed on act and retryToken, so a retry reshuffles the chips and clears the answer, while
    // ordinary recompositions keep the same order.
    val letters = remember(act, retryToken) { scramble(target.toList()) }
    var built by remember(act, retryToken) { mutableStateOf("") }

    act.emoji?.let { BigEmoji(it) }
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(theme.surface)
            .border(2.dp, theme.primary.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .padding(Space.md),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (built.isEmpty()) { if (lang == Lang.UR) "حروف کو ٹیپ کریں" else "Tap the letters" } else built,
            color = if (built.isEmpty()) Ink.faint else Ink.text,
            fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp,
        )
    }
    Spacer(Modifier.height(Space.lg))
    FlowRowCompat {
        letters.forEach { c ->
                Box(Modifier.padding(4.dp)) {
                    // Chips stay enabled after use, so one letter may be tapped more than once;
                    // all chips lock once the answer reaches the target's length.
                    LetterChip(c.toString(), enabled && built.length < target.length) {
                        val next = built + c
                        built = next
                        // The answer is judged only at full length, e.g. three taps for "CAT".
                        if (next.length == target.length) {
                            val ok = next == target
                            // A wrong answer is cleared before reporting so the next try starts
                            // empty; a right one stays shown.
                            if (!ok) built = ""
                            onAnswer(ok)
                        }
                    }
                }
        }
    }
    Spacer(Modifier.height(Space.sm))
    if (enabled && built.isNotEmpty()) {
        GhostButton(if (lang == Lang.UR) "⌫ صاف کریں" else "⌫ Clear") { built = "" }
    }
}
