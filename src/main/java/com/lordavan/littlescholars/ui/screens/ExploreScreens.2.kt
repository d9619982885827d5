package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.localLang
import com.lordavan.littlescholars.ui.localTheme
import com.lordavan.littlescholars.util.localSpeaker

// Track screen: a hero card, the track's timeline of milestones, its levels with their cards,
// and the level quiz.
@Composable
fun ExploreTrackScreen(nav: Nav, trackId: String) {
    val lang = localLang.current
    val speaker = localSpeaker.current
    ExploreRepo.revision.intValue // recompose when the repo's revision changes
    val track = ExploreRepo.track(trackId)
    // The revision read above comes before this early return, so a screen showing ComingSoon still
    // recomposes and picks up the track once the repo's revision changes.
    if (track == null) {
        ComingSoon()
        return
    }
    val accent = exColor(track.color)
    // Keyed on trackId, so moving to another track through the "Keep going" card starts at the
    // first milestone, the first level and a closed quiz instead of carrying over indexes from the
    // previous track.
    var milestoneIdx by remember(trackId) { mutableStateOf(0) }
    var levelIdx by remember(trackId) { mutableStateOf(0) }
    var quizOpen by remember(trackId) { mutableStateOf(false) }
    // getOrNull rather than indexing: if a repo revision leaves fewer levels or milestones than
    // the stored index, this yields null and that section renders nothing instead of throwing.
    val level = track.levels.getOrNull(levelIdx)
    val milestone = track.timeline.getOrNull(milestoneIdx)

    Column(Modifier.fillMaxSize()) {
        TopBar(track.titleL(lang), onBack = { nav.back() })
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(Space.lg)
        ) {
            // ── Hero ──────────────────────────────────────────────────────
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(accent, darker(accent))))
                    .padding(Space.lg)
            ) {
                Column {
                    Text(
                        "${track.emoji}  ${track.taglineL(lang) ?: track.titleL(lang)}",
                        color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
                        lineHeight = 26.sp
                    )
                    val intro = track.introL(lang)
                    if (intro != null) {
                        Spacer(Modifier.height(Space.sm))
                        Text(
                            intro, color = Color.White.copy(alpha = 0.92f), fontSize = 15.sp,
                            lineHeight = 21.sp
                        )
                    }
                    Spacer(Modifier.height(Space.md))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.2f))
                            .clickable { speaker?.speak(track.introL(lang) ?: track.titleL(lang)) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            if (isUr(lang)) "🔊 سنیں" else "🔊 Read to me",
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // ── Timeline ──────────────────────────────────────────────────
            if (track.timeline.isNotEmpty()) {
                Spacer(Modifier.height(Space.xl))
                Text(
                    if (isUr(lang)) "🗺️ تاریخ کا سفر" else "🗺️ The story through time",
                    color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Black
                )
                Text(
                    if (isUr(lang)) "کسی سال کو دبائیں" else "Tap a year to see what happened",
                    color = Ink.muted, fontSize = 12.sp
                )
                Spacer(Modifier.height(Space.md))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection is by position, so the first milestone is highlighted when the
                    // screen opens.
                    track.timeline.forEachIndexed { i, m ->
                        val sel = i == milestoneIdx
                        Column(
                            Modifier
                                .width(108.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (sel) accent else localTheme.current.surface)
                                .border(
                                    2.dp,
                                    if (sel) accent else Ink.hairline,
                                    RoundedCornerShape(20.dp)
                                )
                                .clickable { milestoneIdx = i }
                                .padding(Space.md),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(m.emoji, fontSize = 26.sp)
                            Text(
                                m.year,
                                color = if (sel) Color.White else accent,
                                fontSize = 15.sp, fontWeight = FontWeight.Black
                            )
                            Text(
                                m.titleL(lang),
                                color = if (sel) Color.White else Ink.muted,
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center, lineHeight = 12.sp,
                                maxLines = 2
                            )
                        }
                    }
                }
                // Null when the stored index lies past the end of the timeline, in which case no
                // detail card is shown.
                if (milestone != null) {
                    Spacer(Modifier.height(Space.md))
                    SoftCard {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(milestone.emoji, fontSize = 34.sp)
                            Spacer(Modifier.width(Space.md))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${milestone.year} — ${milestone.titleL(lang)}",
                                    color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Black
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    milestone.textL(lang), color = Ink.muted,
                                    fontSize = 14.sp, lineHeight = 20.sp
                                )
                            }
                            RoundIconButtonTinted2("🔊") {
                                // Title and text are joined with ". " so they are read as two
                                // sentences.
                                speaker?.speak("${milestone.titleL(lang)}. ${milestone.textL(lang)}")
                            }
                        }
                    }
                }
            }

            // ── Levels ────────────────────────────────────────────────────
            Spacer(Modifier.height(Space.xl))
            Text(
                if (isUr(lang)) "📚 قدم بہ قدم سیکھیں" else "📚 Learn step by step",
                color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(Space.sm))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
                verticalAlignment = Alignment.Top
            ) {
                track.levels.forEachIndexed { i, lv ->
                    val sel = i == levelIdx
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) accent else localTheme.current.primary.copy(alpha = 0.1f))
                            .clickable { levelIdx = i; quizOpen = false }
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Text(
                            lv.labelL(lang), color = if (sel) Color.White else Ink.text,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            level?.blurbL(lang)?.let {
                Spacer(Modifier.height(Space.sm))
                Text(it, color = Ink.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(Space.md))

            level?.cards?.forEach { card ->
                key(levelIdx, card.term) {
                    ExploreCardItem(card, lang, accent, speaker)
                }
                Spacer(Modifier.height(Space.sm))
            }

            // ── Quiz ──────────────────────────────────────────────────────
            if ((level?.quiz?.size ?: 0) > 0) {
                Spacer(Modifier.height(Space.md))
                if (!quizOpen) {
                    BigButton(
                        if (isUr(lang)) "🎯 اس مرحلے کا کوئز کھیلیں" else "🎯 Take the quiz",
                        onClick = { quizOpen = true },
                        secondary = true
                    )
                } else {
                    Text(
                        if (isUr(lang)) "🎯 کوئز" else "🎯 Quiz time",
                        color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Black
                    )
                    Spacer(Modifier.height(Space.sm))
                    // Keyed on the level index so the quiz restarts with fresh state for each
                    // level, even if two levels' quizzes look alike.
                    key(levelIdx) {
                        // level is non-null here because the size check above treats a null level
                        // as 0 and skips this branch.
                        ExploreQuiz(track.id, level!!.id, level, accent, speaker)
                    }
                }
            }

            // ── Onward ────────────────────────────────────────────────────
            track.nextId?.let { nextId ->
                Spacer(Modifier.height(Space.xl))
                SoftCard(onClick = { nav.go(Screen.ExploreTrack(nextId)) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                if (isUr(lang)) "اگلا سفر" else "Keep going",
                                color = Ink.faint, fontSize = 11.sp, fontWeight = FontWeight.Bold
                            )
                            // With no next label in this language an empty line is shown, but the
                            // card still navigates to nextId.
                            Text(
                                track.nextLabelL(lang) ?: "", color = Ink.text,
                                fontSize = 15.sp, fontWeight = FontWeight.Bold
                            )
                        }
                        Text(
                            "→", color = accent, fontSize = 26.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
            Spacer(Modifier.height(Space.xxl))
        }
    }
}
