package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.engine.Band
import com.lordavan.littlescholars.engine.LessonEngine
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.util.LocalSpeaker
import kotlinx.coroutines.delay

// Lesson screen: reads the locals, prepares the lesson state, and draws the question,
// answer views and feedback.
@Composable
fun GameScreen(nav: Nav, topicId: String, tier: Int) {
    val th = LocalTheme.current
    val s = LocalStrings.current
    val lang = LocalLang.current
    val speaker = LocalSpeaker.current
    val store = LocalStore.current
    val activeChild = LocalActiveChildId.current

    val topic = remember(topicId) { CurriculumRepo.topicById(topicId) }
    if (topic == null || store == null) { ComingSoon(); return }
    val facade = remember(store, activeChild) { ProgressFacade(store, activeChild) }
    val band = remember(topic.grade) { LessonEngine.bandForGrade(topic.grade) }
    // Grade and subject joined with an underscore, e.g. grade 2 and "math" give "2_math".
    val subject = "${topic.grade}_${topic.subject}"

    // The recap shows when the topic has a note or a fact in the current language. Dismissing it
    // holds until topicId changes.
    val showRecap = remember(topicId) { mutableStateOf(topic.note.isNotBlank() || !topic.factL(lang).isNullOrBlank()) }
    // Returning here keeps the lesson state from being built until the recap closes.
    if (showRecap.value) { RecapScreen(topic, band, lang) { showRecap.value = false }; return }

    // Keyed on topic and tier only, so recomposing never takes a new attempt number. The number is
    // taken only after the recap is dismissed.
    val attemptNo = remember(topicId, tier) { facade.nextAttemptNo(topicId) }
    // Keyed like the draw, so a new attempt restarts the clock.
    val startedAt = remember(topicId, tier, attemptNo) { System.currentTimeMillis() }
    // The draw depends on child, attempt number and activity history. It is redrawn only when
    // topic, tier or attempt changes, so recomposition keeps the same question set.
    val draw = remember(topicId, tier, attemptNo) {
        LessonEngine.drawLesson(topic, tier, facade.effectiveChildId, attemptNo, facade.activityHistory(topicId))
    }
    val questions = draw.questions
    if (questions.isEmpty()) { ComingSoon(); return }

    // Band A allows four tries, every other band allows two.
    val maxTries = if (band == Band.A) 4 else 2
    val index = remember { mutableStateOf(0) }
    val tries = remember { mutableStateOf(0) }
    val solved = remember { mutableStateOf(false) }
    val correct = remember { mutableStateOf(false) }
    val usedHint = remember { mutableStateOf(false) }
    val incorrect = remember { mutableStateOf(0) }
    // One segment per question, all Pending at first. The list size is fixed by the first draw.
    val segments = remember { mutableStateListOf<SegState>().apply { repeat(questions.size) { add(SegState.Pending) } } }
    val autoSpoken = remember { mutableStateMapOf<Int, Boolean>() }
    val revealForm = remember { mutableStateListOf<Int>() }
    fun advance() = gameScreenNext(
        questions, index, tries, solved, correct, usedHint, incorrect,
        autoSpoken, tier, topic, facade, topicId, subject, attemptNo, draw, startedAt, store, nav, revealForm,
    )
    fun answer(isCorrect: Boolean) = gameScreenOnAnswer(
        autoSpoken, questions[index.value], segments, revealForm, speaker, lang, maxTries,
        solved, tries, correct, index, usedHint, incorrect, isCorrect,
    )

    // index must stay within 0..questions.lastIndex, because the list is read directly.
    val current = questions[index.value]
    val activity = current.activity

    // The prompt is spoken again whenever the question, language or band changes. Band C is never
    // spoken.
    LaunchedEffect(index.value, lang, band) {
        if (band != Band.C) speaker?.speak(activity.promptL(lang))
    }
    // Restarts for each question and when solved changes. In band A a solved question moves on by
    // itself after 600 ms, or 900 ms if a hint was used. Clearing solved cancels the pending wait.
    LaunchedEffect(solved.value, index.value) {
        if (solved.value && band == Band.A) {
            delay(if (usedHint.value) 900L else 600L)
            advance()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The subtitle shows a 1-based position, so index 2 of 10 reads as 3.
        TopBar(topic.titleL(lang), onBack = { nav.home() },
            subtitle = fmt(s.questionOf, "a" to (index.value + 1), "b" to questions.size),
            chip = { Pill(tierChip(s, tier), Color.White.copy(0.22f)) })
        SegmentedProgressBar(segments, index.value)

        // weight(1f) keeps the feedback and button column pinned below the scrolling content.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Space.lg)) {
            Spacer(Modifier.height(Space.md))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(activity.promptL(lang), color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp, modifier = Modifier.weight(1f))
                if (band != Band.C) {
                    Spacer(Modifier.width(Space.sm))
                    RoundIconButtonTinted("🔊") { speaker?.speak(activity.promptL(lang)) }
                }
            }
            Spacer(Modifier.height(Space.lg))

            // Answer views stop taking input once the question is solved.
            val enabled = !solved.value
            when (activity) {
                is Activity.Mcq -> McqView(activity, enabled, incorrect.value) { c -> answer(c) }
                is Activity.TrueFalse -> TrueFalseView(activity, enabled, incorrect.value) { c -> answer(c) }
                is Activity.Count -> CountView(activity, enabled, incorrect.value) { c -> answer(c) }
                is Activity.Spell -> SpellView(activity, enabled, incorrect.value) { c -> answer(c) }
                is Activity.Match -> MatchView(activity, enabled, incorrect.value) { c -> answer(c) }
                is Activity.Order -> OrderView(activity, enabled, incorrect.value) { c -> answer(c) }
            }

            Spacer(Modifier.height(Space.lg))
            // Hint shown after a wrong try while the question is still open.
            AnimatedVisibility(visible = !solved.value && tries.value > 0) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(th.accentSoft).padding(Space.md)) {
                    Text("💡 ${activity.hintL(lang)}", color = Ink.text, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(Space.xxl))
        }

        Column(Modifier.padding(Space.lg)) {
            // A solved but wrong question shows the hint in the error colours.
            if (solved.value) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(
                    if (correct.value) Ink.successSoft else Ink.errorSoft).padding(Space.md)) {
                    Text(
                        if (correct.value) s.correctMsg else "💡 ${activity.hintL(lang)}",
                        color = if (correct.value) Ink.success else Ink.error,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Band A has no Next button because the solved effect advances on its own.
                if (band != Band.A) {
                    Spacer(Modifier.height(Space.md))
                    // On the last question the button reads Finish instead of Next.
                    BigButton(if (index.value < questions.lastIndex) s.next else s.finish) { advance() }
                }
            } else if (tries.value > 0 && tries.value < maxTries) {
                // Shown only between the first wrong try and maxTries.
                GhostButton(s.tryAgainQuestion) {}
            }
        }
    }
}
