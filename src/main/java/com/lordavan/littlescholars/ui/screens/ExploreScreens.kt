/*
 * Renders the tech-exploration section: a hub listing ExploreRepo chapters as gradient cards, and
 * a per-track screen with a hero, a sideways timeline, level chips, expandable cards and a level
 * quiz whose result is recorded in the Store. Navigation goes through Nav: the hub pushes
 * Screen.ExploreTrack with a track id, and the track screen can push the following track. Both
 * screens read ExploreRepo.revision so they recompose when repository content changes. The track
 * screen owns which milestone and level are selected and whether the quiz is open. Each card keeps
 * its own open flag, and the quiz keeps question index, pick, score and done flags, which it hands
 * to action objects and which award turns into a saved result.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.ExCard
import com.lordavan.littlescholars.content.ExLevel
import com.lordavan.littlescholars.content.ExQuiz
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.util.LocalSpeaker
import com.lordavan.littlescholars.util.Speaker

// Track colours by name; unknown names fall back to violet.
private val EX_COLORS = mapOf("violet" to Color(0xFF6D3BF5), "sky" to Color(0xFF2FA8E8), "mint" to Color(0xFF22B07D),
    "coral" to Color(0xFFEF5D5D), "sun" to Color(0xFFE9A21B), "grape" to Color(0xFF3B2A8C))
/**
 * Maps a track's colour name to its Color; the !! cannot fail because "violet" is a key in the map
 * literal above, so any unknown or misspelled name, including an empty one, still yields violet.
 */
private fun exColor(c: String) = EX_COLORS[c] ?: EX_COLORS["violet"]!!
/**
 * Builds the second gradient stop by scaling each RGB channel to 62 percent, so a channel of 1.0
 * becomes 0.62 and 0.5 becomes 0.31; alpha is forced to 1, so the result is always opaque even if
 * the input was translucent.
 */
private fun Color.darker() = Color(red * .62f, green * .62f, blue * .62f, 1f)
/**
 * The single language test used for every bilingual string here: Lang.UR picks the first literal,
 * every other Lang value falls through to the English one.
 */
internal fun isUr(l: Lang) = l == Lang.UR

// ── Hub: the chapters in a vertical scrolling timeline ───────────────
@Composable fun ExploreHubScreen(nav: Nav) {
    val l = LocalLang.current
    @Suppress("UNUSED_VARIABLE") val rev = ExploreRepo.revision.intValue   // recompose when the repo changes
    // Tracks are drawn in the order this call returns them, and that order alone decides the "Part
    // N" numbering and the arrows between cards.
    val tracks = ExploreRepo.tracks()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The top bar's back action pops the navigation stack; the third argument is the subtitle
        // line under the title.
        TopBar(if (isUr(l)) "ٹیکنالوجی کی سیر 🚀" else "Explore Tech 🚀",
            { nav.back() }, if (isUr(l)) "کمپیوٹر · انٹرنیٹ · AI" else "Computers · The Internet · AI")
        // The inner column scrolls on its own, so the top bar stays fixed while the chapter list
        // moves.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {

            Text(if (isUr(l)) "پہلے کمپیوٹر سے لے کر AI تک ایک مزے دار سفر — قدم بہ قدم سیکھیں، ٹیپ کریں اور کوئز کھیلیں!"
                else "A fun journey from the very first computer to AI — learn step by step, tap the cards and play quizzes!",
                fontSize = 14.sp, color = Ink.muted)
            Spacer(Modifier.height(Space.sm))

            // Chapter cards; tapping one opens its track.
            tracks.forEachIndexed { index, t ->
                val c = exColor(t.color)
                // The whole gradient card is the tap target; clickable comes after clip so the
                // ripple stays inside the rounded corners, and padding comes last so the padded
                // area is clickable too.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
                    .background(Brush.linearGradient(listOf(c, c.darker())))
                    .clickable { nav.go(Screen.ExploreTrack(t.id)) }.padding(Space.lg)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Emoji tile is a 64 dp rounded square with an 18 percent white wash,
                        // readable on any of the track colours.
                        Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp))
                            .background(Color.White.copy(.18f)), contentAlignment = Alignment.Center) {
                            Text(t.emoji, fontSize = 34.sp) }
                        Spacer(Modifier.width(Space.md))
                        Column(Modifier.weight(1f)) {
                            // Chapter numbers are one-based display labels derived from the list
                            // position, so index 0 shows "Part 1"; reordering the repository
                            // renumbers the cards.
                            Text("${if (isUr(l)) "حصہ" else "Part"} ${index + 1}", fontSize = 11.sp,
                                fontWeight = FontWeight.Bold, color = Color.White.copy(.85f))
                            Text(t.titleL(l), fontSize = 20.sp, fontWeight = FontWeight.Black, color = Color.White)
                            // The tagline line is optional; when taglineL returns null no Text is
                            // emitted, so the card becomes shorter rather than showing a blank
                            // row.
                            t.taglineL(l)?.let { Text(it, fontSize = 13.sp, lineHeight = 17.sp,
                                color = Color.White.copy(.9f)) }
                        }
                        Text("›", fontSize = 30.sp, fontWeight = FontWeight.Black, color = Color.White)
                    }
                }
                // An arrow between chapters, except after the last one.
                if (index < tracks.lastIndex) {
                    Text("↓", color = Ink.faint, fontSize = 20.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
                }
            }
            // Bottom spacer keeps the last card clear of the screen edge when scrolled to the end.
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

// Track screen: a hero card, the track's timeline of milestones, its levels with their cards,
// and the level quiz.
@Composable
fun ExploreTrackScreen(nav: Nav, trackId: String) {
    val lang = LocalLang.current
    val speaker = LocalSpeaker.current
    ExploreRepo.revision.intValue // recompose when the repo's revision changes
    // A track id that the repository cannot resolve, for example one kept from before a content
    // change, shows ComingSoon and returns early, so nothing below ever sees a null track.
    val track = ExploreRepo.track(trackId)
    if (track == null) {
        ComingSoon()
        return
    }
    val accent = exColor(track.color)
    // These three selections are keyed on trackId, so moving to another track through the "Keep
    // going" card resets them to the first milestone, the first level and a closed quiz instead of
    // carrying indices over.
    var milestoneIdx by remember(trackId) { mutableStateOf(0) }
    var levelIdx by remember(trackId) { mutableStateOf(0) }
    var quizOpen by remember(trackId) { mutableStateOf(false) }
    // getOrNull keeps an empty or shorter list from throwing: with no levels, level is null and
    // the blurb, cards and quiz sections all drop out; with no timeline entries, milestone is
    // null.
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
                    .background(Brush.linearGradient(listOf(accent, accent.darker())))
                    .padding(Space.lg)
            ) {
                Column {
                    // The headline falls back to the title when the track has no tagline, so the
                    // hero never shows only the emoji.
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
                    // RoundedCornerShape(50) is a 50 percent corner radius, which makes this a
                    // pill; the tap speaks the intro, or the title when there is no intro, and
                    // does nothing when no Speaker is provided.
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
                // Timeline chips scroll sideways in their own scroll state, independent of the
                // page's vertical scroll.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping a chip only changes milestoneIdx; the detail card below re-reads the
                    // milestone for that index on the next composition.
                    track.timeline.forEachIndexed { i, m ->
                        val sel = i == milestoneIdx
                        // A fixed 108 dp width and maxLines = 2 on the title keep every chip the
                        // same size, so long titles are cut off rather than widening the row.
                        Column(
                            Modifier
                                .width(108.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(if (sel) accent else LocalTheme.current.surface)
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
                // The detail card shows whichever milestone is selected; with three milestones and
                // the second tapped, index 1 drives the year, title and text shown here.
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
                            // Reads title and body as one utterance joined by ". " so the speech
                            // pauses between them.
                            RoundIconButtonTinted("🔊") {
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
                // Selecting a level also closes the quiz, so a newly chosen level always starts
                // with the "Take the quiz" button instead of jumping straight into questions.
                track.levels.forEachIndexed { i, lv ->
                    val sel = i == levelIdx
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) accent else LocalTheme.current.primary.copy(alpha = 0.1f))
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
            // The blurb block appears only when a level is selected and it has a blurb; both null
            // cases skip the spacer as well as the text.
            level?.blurbL(lang)?.let {
                Spacer(Modifier.height(Space.sm))
                Text(it, color = Ink.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(Space.md))

            // Each card is keyed by the level index and its term, so switching levels disposes the
            // old cards and their remembered open flags; without levelIdx in the key, a card in
            // the same slot with the same term on another level could keep its expanded state.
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
                    // Keying on levelIdx throws away the quiz's remembered index, pick, score and
                    // done flags whenever the level changes, so a half-finished quiz never leaks
                    // into the next level; the !! holds because the size check above can only pass
                    // when level is non-null.
                    key(levelIdx) {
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
            // Trailing space so the last section is not flush with the bottom edge.
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

// One explore card: tapping it toggles the answer, an optional fact and a read-aloud button.
@Composable
private fun ExploreCardItem(card: ExCard, lang: Lang, color: Color, speaker: Speaker?) {
    // Each card owns its expanded flag; it survives recomposition but is reset when the caller's
    // key for this card changes.
    var open by remember { mutableStateOf(false) }
    val theme    = LocalTheme.current
    val cardShape = RoundedCornerShape(22.dp)
    // Tapping anywhere on the card flips the flag, so the same tap both opens and closes it; the
    // arrow glyph on the right mirrors the current state.
    Box(Modifier.fillMaxWidth()
        .clip(cardShape).background(theme.surface).border(1.dp, Ink.hairline, cardShape)
        .clickable { open = !open }.padding(Space.lg)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(color.copy(0.14f)), Alignment.Center) {
                    Text(card.emoji, fontSize = 26.sp)
                }
                Spacer(Modifier.width(Space.md))
                Column(Modifier.weight(1f)) {
                    Text(card.termL(lang), color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text(card.qL(lang), color = Ink.muted, fontSize = 13.sp, lineHeight = 17.sp)
                }
                Text(if (open) "▴" else "▾", color = Ink.faint, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            // The answer, the optional fact box and the read-aloud pill are all inside the
            // animated block, so a closed card shows only emoji, term and question.
            AnimatedVisibility(visible = open) {
                Column {
                    Spacer(Modifier.height(Space.md))
                    Text(card.aL(lang), color = Ink.text, fontSize = 15.sp, lineHeight = 21.sp)
                    // The fact box is emitted only when factL returns text for this language, and
                    // its prefix follows the same Lang.UR check as other labels.
                    card.factL(lang)?.let {
                        Spacer(Modifier.height(Space.md))
                        Box(Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp)).background(theme.accentSoft)
                            .padding(Space.md)) {
                            Text(
                                (if (isUr(lang)) "💡 کیا آپ جانتے ہیں؟ " else "💡 Did you know? ") + it,
                                color = Ink.text, fontSize = 13.sp, lineHeight = 18.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(Space.sm))
                    // This pill sits inside the card's clickable area, but its own clickable
                    // consumes the tap, so reading aloud does not also collapse the card.
                    Box(Modifier.clip(RoundedCornerShape(50)).background(color.copy(0.12f))
                        .clickable { com.lordavan.littlescholars.ui.components.readAloud(speaker, card, lang) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)) {
                        Text(if (isUr(lang)) "🔊 سنیں" else "🔊 Read to me",
                            color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Runs one level's multiple-choice quiz: it shows one question at a time, marks the right and
 * wrong option after a pick, and swaps to a score card when finished. The four MutableState
 * holders are created once per composition of this function, and the action objects receive the
 * holders themselves rather than copies of their current values. picked equal to -1 means no
 * option has been chosen for the current question, and done switches the whole body to the
 * summary. The caller keys this function by level, which is what resets these states between
 * levels.
 */
@Composable
private fun ExploreQuiz(
    trackId: String, levelId: String, level: ExLevel, c: Color, speaker: Speaker?,
) {
    val lang = LocalLang.current
    val store = LocalStore.current
    val quiz = level.quiz
    val idxState = remember { mutableStateOf(0) }; val index by idxState
    val chosenState = remember { mutableStateOf(-1) }; val picked by chosenState
    val correctState = remember { mutableStateOf(0) }; val correct by correctState
    val doneState = remember { mutableStateOf(false) }; val done by doneState
    val spec = LocalTheme.current

    // Summary view: a trophy only for a perfect score, so 5 of 5 shows the trophy and 4 of 5 shows
    // the party emoji, followed by the score over the quiz length.
    if (done) {
        SoftCard {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if (correct == quiz.size) "🏆" else "🎉", fontSize = 44.sp)
                Text(if (isUr(lang)) "$correct / ${quiz.size} درست!" else "$correct / ${quiz.size} correct!",
                    color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(Space.md))
                // Play again receives all four holders so it can reach every piece of quiz
                // progress from outside this composable.
                GhostButton(if (isUr(lang)) "↻ دوبارہ کھیلیں" else "↻ Play again", onClick = ResetQuizAction(idxState, chosenState, correctState, doneState))
            }
        }
        // Returning here keeps the question code below from indexing the quiz once it is finished.
        return
    }

    // quiz[index] throws when index reaches quiz.size, so done must be true before index can
    // advance past the last question.
    val q = quiz[index]
    val opts = q.optionsL(lang)
    SoftCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counter is one-based, so the first of four questions shows "1/4".
            Text("${index + 1}/${quiz.size}",
                color = c, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(Space.sm))
            Text(q.qL(lang), color = Ink.text, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(Space.md))

        // Options are listed in the order optionsL returns, and their positions are compared with
        // q.answer, so the answer index must refer to this same ordering in every language.
        opts.forEachIndexed { i, o ->
            // Once an option is picked, the right answer and a wrong pick are highlighted.
            val revealed = picked != -1
            // Before a pick every option uses the surface colour; after picking option 1 when the
            // answer is 2, option 2 turns success-soft, option 1 error-soft and the rest stay
            // plain; a correct pick only lights the answer.
            val bg = when {
                !revealed -> spec.surface
                i == q.answer -> Ink.successSoft
                i == picked -> Ink.errorSoft
                else -> spec.surface
            }
            // Unpicked options keep a faint 25 percent tint of the track colour as their border
            // until a pick reveals the result.
            val border = when {
                revealed && i == q.answer -> Ink.success
                revealed && i == picked -> Ink.error
                else -> c.copy(alpha = 0.25f)
            }
            // Clicks are disabled once revealed, so only the first tap on a question is recorded
            // and the score cannot be raised by tapping again.
            Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp)).background(bg)
                    .border(2.dp, border, RoundedCornerShape(16.dp))
                    .clickable(enabled = !revealed, onClick = AnswerChoiceAction(i, q, speaker, lang, chosenState, correctState))
                    .padding(Space.md),
            ) { Text(o, color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
        }

        // The advance button appears only after a pick, so a question cannot be skipped
        // unanswered.
        if (picked != -1) {
            Spacer(Modifier.height(Space.md))
            // The label turns to Finish on the last question: in a three-question quiz, index 2
            // gives 2 + 1 >= 3.
            BigButton(
                if (index + 1 >= quiz.size) (if (isUr(lang)) "ختم 🎉" else "Finish 🎉")
                else (if (isUr(lang)) "اگلا →" else "Next →"),
                onClick = NextQuestionAction(quiz, idxState, store, trackId, levelId, correctState, doneState, chosenState),
            )
        }
    }
}

/**
 * Converts a finished quiz score into a saved topic result, a badge and a streak tick; with no
 * Store present it returns without recording anything.
 */
internal fun award(store: Store?, quiz: List<ExQuiz>, trackId: String, levelId: String, scoreRef: MutableState<Int>) {
    if (store == null) return
    // Integer percentage that rounds down: 4 of 5 gives 80, 2 of 3 gives 66; an empty quiz is
    // treated as 0 rather than dividing by zero.
    val pct = if (quiz.isNotEmpty()) scoreRef.value * 100 / quiz.size else 0
    // Star thresholds: 90 percent or more earns 3, 60 to 89 earns 2, and anything lower, including
    // zero correct, still earns 1.
    val stars = when { pct >= 90 -> 3; pct >= 60 -> 2; else -> 1 }
    val now = System.currentTimeMillis()
    // The topic key combines track and level ids, so every level of every track has its own saved
    // result.
    store.saveTopicResult("explore_${trackId}_$levelId", stars, pct, now)
    store.awardBadge("tech_explorer", now)
    // Dividing the millisecond timestamp by 86,400,000, the milliseconds in a day, passes a
    // whole-day count since the epoch, so every quiz finished on the same UTC day gives the same
    // value.
    store.bumpStreak(now / 86_400_000L)
}

/**
 * A 40 dp circular emoji button tinted with 12 percent of the theme's primary colour;
 * RoundedCornerShape(50) on a square gives a full circle.
 */
@Composable
private fun RoundIconButtonTinted(emoji: String, onClick: () -> Unit) {
    val t = LocalTheme.current
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(50))
            .background(t.primary.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = 18.sp) }
}
