package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.content.ExLevel
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.util.Speaker

@Composable
private fun ExploreQuiz(
    trackId: String, levelId: String, level: ExLevel, c: Color, speaker: Speaker,
) {
    val lang = LocalLang.current
    val store = LocalStore.current
    val quiz = level.quiz
    var index by remember { mutableStateOf(0) }
    var picked by remember { mutableStateOf(-1) }
    var correct by remember { mutableStateOf(0) }
    var done by remember { mutableStateOf(false) }
    val spec = LocalTheme.current

    if (done) {
        SoftCard {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The trophy is shown only for a perfect score, for example 5 / 5. A result such
                // as 4 / 5 shows the party emoji.
                Text(if (correct == quiz.size) "🏆" else "🎉", fontSize = 44.sp)
                Text(if (isUr(lang)) "$correct / ${quiz.size} درست!" else "$correct / ${quiz.size} correct!",
                    color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(Space.md))
                GhostButton(if (isUr(lang)) "↻ دوبارہ کھیلیں" else "↻ Play again", onClick = {
                    index = 0; picked = -1; correct = 0; done = false
                })
            }
        }
        return
    }

    // index stays below quiz.size because the last question sets done instead of advancing. An
    // empty quiz would throw here, so quiz must be non-empty.
    val q = quiz[index]
    val opts = q.optionsL(lang)
    SoftCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}/${quiz.size}",
                color = c, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(Space.sm))
            Text(q.qL(lang), color = Ink.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(Space.md))

        opts.forEachIndexed { i, o ->
            // Once an option is picked, the right answer and a wrong pick are highlighted.
            val revealed = picked != -1
            // Options that are neither the answer nor the pick keep the normal surface after the
            // answer is revealed.
            val bg = when {
                !revealed -> spec.surface
                i == q.answer -> Ink.successSoft
                i == picked -> Ink.errorSoft
                else -> spec.surface
            }
            val border = when {
                revealed && i == q.answer -> Ink.success
                revealed && i == picked -> Ink.error
                else -> c.copy(alpha = 0.25f)
            }
            Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp)).background(bg)
                    .border(2.dp, border, RoundedCornerShape(16.dp))
                    .clickable(enabled = !revealed) {
                        picked = i
                        val ok = i == q.answer
                        if (ok) speaker.praise(
                            if (lang == Lang.UR) "شاباش!" else "Correct!", lang.tag)
                        else speaker.encourage(lang.tag)
                    }
                    .padding(Space.md),
            ) { Text(o, color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }

        if (picked != -1) {
            Spacer(Modifier.height(Space.md))
            BigButton(
                if (index + 1 >= quiz.size) (if (isUr(lang)) "ختم 🎉" else "Finish 🎉")
                else (if (isUr(lang)) "اگلا →" else "Next →"),
                onClick = {
                    val qq = quiz[index]
                    if (picked == qq.answer) correct++
                    if (index + 1 >= quiz.size) {
                        done = true
                        // Completion is recorded only on the first finish. Replays just show the
                        // result card again and leave the stored progress as it is.
                        if (!store.state.isExploreCompleted(trackId, levelId))
                            store.completeExploreLevel(trackId, levelId)
                    } else {
                        // Clearing picked hides the highlights and unlocks the options for the
                        // next question.
                        index++; picked = -1
                    }
                },
            )
        }
    }
}
