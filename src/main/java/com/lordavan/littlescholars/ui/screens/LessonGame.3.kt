package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.Topic
import com.lordavan.littlescholars.engine.Band
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.util.LocalSpeaker

// Recap of a lesson: a title bar, an expandable summary (with a toggle for band C),
// an optional fact box, and the start and skip buttons.
@Composable
private fun RecapScreen(topic: Topic, band: Band, lang: Lang, onContinue: () -> Unit) {
    val t = LocalTheme.current
    val s = LocalStrings.current
    val speaker = LocalSpeaker.current
    // The remember call has no key, so if band changes while the screen is shown, the recap keeps
    // its current open or closed state.
    val recapOpen = remember { mutableStateOf(band != Band.C) } // open at first except for band C
    // Keyed on Unit, so the note is read aloud once, when the screen first appears. It is not read
    // again when topic or lang changes, and nothing is spoken when no speaker is provided.
    LaunchedEffect(Unit) { if (band == Band.A) speaker?.speak(topic.noteL(lang)) } // A reads it aloud
    Column(Modifier.fillMaxSize()) {
        // Back, start and skip all call onContinue, so every way out of this screen moves on to
        // the questions.
        TopBar(topic.titleL(lang), onBack = onContinue, trailing = s.warmUp)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg)) {
            if (band == Band.C) {
                // Only band C gets this header, and it is the only place that flips recapOpen.
                // Other bands always see the recap open.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(t.surface)
                    .border(1.dp, Ink.hairline, RoundedCornerShape(16.dp))
                    .clickable { recapOpen.value = !recapOpen.value }.padding(Space.md)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s.quickRecap, color = Ink.text, modifier = Modifier.weight(1f),
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(if (recapOpen.value) "▴" else "▾", color = Ink.muted, fontSize = 14.sp,
                            fontWeight = FontWeight.Black)
                    }
                }
                Spacer(Modifier.height(Space.md))
            }
            // The buttons below sit outside this block, so they stay reachable when the recap is
            // collapsed.
            AnimatedVisibility(visible = recapOpen.value) {
                Column {
                    SoftCard {
                        Text(topic.noteL(lang), color = Ink.text, fontSize = 16.sp)
                        // Band C gets no replay button. speaker is a local val, so the null check
                        // carries into the click lambda.
                        if (band != Band.C && speaker != null) {
                            Spacer(Modifier.height(Space.sm))
                            GhostButton("🔊", onClick = { speaker.speak(topic.noteL(lang)) })
                        }
                    }
                    // The fact box is shown only when the topic has a fact in this language.
                    topic.factL(lang)?.let { fact ->
                        Spacer(Modifier.height(Space.md))
                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                            .background(t.accentSoft).padding(Space.lg)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("💡", fontSize = 22.sp); Spacer(Modifier.width(Space.sm))
                                Text(fact, color = Ink.text, fontSize = 14.sp, lineHeight = 20.sp,
                                    modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    Spacer(Modifier.height(Space.lg))
                }
            }
            BigButton(s.startQuestions, onContinue)
            Spacer(Modifier.height(Space.sm))
            GhostButton(s.skip, onClick = onContinue)
            Spacer(Modifier.height(Space.xxl))
        }
    }
}
