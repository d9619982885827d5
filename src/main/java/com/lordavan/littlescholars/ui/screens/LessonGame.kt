/*
 * Shows the lesson picker and runs one lesson attempt in Compose. LessonScreen gates a topic with
 * isLessonUnlocked, lets the child pick a tier and navigates to Screen.Game. GameScreen may first
 * show RecapScreen, then draws a question set from LessonEngine and renders one answer view per
 * Activity kind. Each view reports a Boolean through onAnswer into gameScreenOnAnswer, which
 * updates per-question state held by GameScreen. gameScreenNext then either resets that state for
 * the next question or calls finishAttempt, which records the attempt, checks badges and opens the
 * result screen. The count of wrong tries is passed to every view as retryToken, so each view's
 * remembered picks restart after a miss.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.content.Course
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.content.Topic
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.engine.AdaptiveTierMemory
import com.lordavan.littlescholars.engine.Band
import com.lordavan.littlescholars.engine.DrawResult
import com.lordavan.littlescholars.engine.DrawnQuestion
import com.lordavan.littlescholars.engine.LessonEngine
import com.lordavan.littlescholars.sync.SyncClient
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StarRow
import com.lordavan.littlescholars.ui.StringSet
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.util.LocalSpeaker
import com.lordavan.littlescholars.util.Speaker
import kotlinx.coroutines.delay

/**
 * The lesson picker: the topic as a header, the unit + objective, the child's best for this topic,
 * a lock notice when the lesson is not unlocked yet, and a 3-card tier picker. Tiers come from the
 * topic's activities, the default tier from the profile, and Start enqueues enrolment + opens the game.
 */
@Composable
fun LessonScreen(nav: Nav, topicId: String) {
    val c = LocalTheme.current
    val s = LocalStrings.current
    val lang = LocalLang.current
    val store = LocalStore.current
    val childId = LocalActiveChildId.current
    val topic = remember(topicId) { CurriculumRepo.topicById(topicId) }
    // An unknown topic or an absent store shows ComingSoon and returns before any further remember
    // call runs.
    if (topic == null || store == null) { ComingSoon(); return }
    val facade = remember(store, childId) { ProgressFacade(store, childId) }
    val course = remember(topic.grade, topic.subject) { CurriculumRepo.courseFor(topic.grade, topic.subject) }
    val ref = remember(topicId) { CurriculumRepo.lessonRef(topicId) }
    // moduleIndex is 1-based, so moduleIndex 1 reads modules[0]; an index outside the list, or no
    // lesson ref, leaves module null and hides the unit line.
    val module = ref?.let { course.modules.getOrNull(it.moduleIndex - 1) }
    val tiers = remember(topic) { LessonEngine.availableTiers(topic.activities) }
    val profile = remember(childId) { childId?.let { store.childById(it) } }
    val stars = facade.topicStars(topicId)
    // The profile's default tier wins only if the topic offers it, then tier 2, then the first
    // offered tier. Example: tiers [1, 3] with a profile default of 2 gives 1. This fallback
    // relies on tiers holding at least one entry.
    val defaultTier = profile?.difficultyDefault?.takeIf { it in tiers } ?: if (2 in tiers) 2 else tiers.first()
    // Keyed on topicId only, so the default seeds the selection once per topic, and a later tap on
    // a TierCard is kept across recompositions.
    val selectedTier = remember(topicId) { mutableStateOf(defaultTier) }
    // The gate applies only while a child is active and that child's profile is not freeRoam. A
    // missing profile counts as not free roam, so the lock still applies. The lambda feeds the
    // facade's star count for each topic id into isLessonUnlocked.
    val locked = childId != null && profile?.freeRoam != true &&
        !isLessonUnlocked(course, topicId) { facade.topicStars(it) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar(topic.titleL(lang), onBack = { nav.back() },
            subtitle = ref?.let { fmt(s.lessonLabel, "label" to it.label) } ?: s.learnFirst)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // ── The unit ─────────────────────────────────────────────────────────────
            if (module != null) {
                // Falls back to unit 1 when the ref has no module index; module is non-null here
                // only when ref was found.
                Text(fmt(s.unitLabel, "n" to (ref?.moduleIndex ?: 1)) + ": " + module.titleL(lang),
                    color = Ink.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Space.xs))
            }
            // ── The objective — what you will learn ──────────────────────────────────
            val objective = topic.objectiveL(lang) ?: module?.objectiveL(lang)
            // The objective is the topic's own text in the current language, else the module's.
            // The card is skipped when neither has one.
            if (objective != null) {
                SoftCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🎯", fontSize = 22.sp)
                        Spacer(Modifier.width(Space.sm))
                        Text(objective, color = Ink.text, fontSize = 15.sp,
                            lineHeight = 21.sp, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(Space.md))
            }
            // The best-so-far row appears only once the topic has at least one star.
            if (stars > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.bestSoFar, color = Ink.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(Space.sm)); StarRow(stars, size = 16)
                }
                Spacer(Modifier.height(Space.md))
            }
            if (locked) {
                // The unlock gate: a lock card instead of the tier picker.
                Spacer(Modifier.height(Space.lg))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🔒", fontSize = 48.sp)
                        Spacer(Modifier.height(Space.md))
                        Text(s.lockedTitle, color = Ink.text, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(Space.xs))
                        Text(s.lockedHint, color = Ink.muted, fontSize = 13.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            } else {
                SectionLabel(s.pickDifficulty)
                Spacer(Modifier.height(Space.sm))
                // ── The 3-card tier picker ────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(Space.sm),
                    horizontalAlignment = Alignment.Start) {
                    // Each card is enabled only if its tier is in tiers. A tap just stores the
                    // tier number in selectedTier.
                    TierCard(1, s.tierExplorer, s.tierExplorerSub, selectedTier.value == 1, 1 in tiers) { selectedTier.value = 1 }
                    TierCard(2, s.tierChallenger, s.tierChallengerSub, selectedTier.value == 2, 2 in tiers) { selectedTier.value = 2 }
                    TierCard(3, s.tierChampion, s.tierChampionSub, selectedTier.value == 3, 3 in tiers) { selectedTier.value = 3 }
                }
                Spacer(Modifier.height(Space.xl))
                // Enrolment is queued only when a child is active. The game screen is opened with
                // whatever tier is selected when Start is tapped.
                BigButton(text = s.startLesson, onClick = {
                    if (childId != null) SyncClient.enqueueEnrol(store, childId, course.id)
                    nav.go(Screen.Game(topicId, selectedTier.value))
                })
            }
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

/**
 * Draws one tappable tier option whose colours and check mark depend on selected and available.
 * Taps pass through only when available.
 */
@Composable
private fun TierCard(
    tier: Int, title: String, sub: String, selected: Boolean,
    available: Boolean, onClick: () -> Unit,
) {
    val spec = LocalTheme.current
    // Unavailability is checked before selection, so a selected tier that is not offered still
    // shows grey and gets no check pill or primary border.
    val bg = when {
        !available -> Ink.hairline.copy(alpha = 0.4f) // greyed out
        selected -> spec.primary.copy(alpha = 0.14f)
        else -> spec.surface
    }
    val border = if (selected && available) spec.primary else Ink.hairline
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(bg)
            .border(2.dp, border, RoundedCornerShape(18.dp))
            .clickable(enabled = available) { onClick() }
            .padding(Space.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (available) Ink.text else Ink.faint,
                    fontSize = 16.sp, fontWeight = FontWeight.Black,
                )
                // An unavailable tier shows a dash instead of its subtitle.
                Text(if (available) sub else "\u2014", color = Ink.muted, fontSize = 12.sp)
            }
            if (selected && available) Pill("\u2713", spec.primary)
        }
    }
}

/** A lesson is unlocked if: it is the first lesson of the first module, its predecessor
 *  in the same module has a star, or it opens a module whose previous module is empty or
 *  has at least 60% of its lessons starred. Lessons not found in the course are unlocked. */
fun isLessonUnlocked(course: Course, topicId: String, starsOf: (String) -> Int): Boolean {
    // Walks the modules in order and decides from the first module that contains topicId. Later
    // duplicates of the id are never consulted.
    for ((mi, m) in course.modules.withIndex()) {
        val ti = m.topicIds.indexOf(topicId)
        if (ti >= 0) {
            if (mi == 0 && ti == 0) return true
            // Inside a module, a lesson opens once the lesson just before it has at least one
            // star.
            if (ti > 0) return starsOf(m.topicIds[ti - 1]) >= 1
            // Only a module's first lesson reaches this line, and module 0's first lesson already
            // returned true, so mi is at least 1 here.
            val prev = course.modules[mi - 1]
            if (prev.topicIds.isEmpty()) return true
            // Share of the previous module's lessons with at least one star. Example: 3 of 5
            // starred gives 0.6 and unlocks; 2 of 5 gives 0.4 and stays locked.
            val passed = prev.topicIds.count { starsOf(it) >= 1 }.toDouble() / prev.topicIds.size
            return passed >= 0.6
        }
    }
    // A topic id in no module of the course is treated as unlocked.
    return true
}

// Recap of a lesson: a title bar, an expandable summary (with a toggle for band C),
// an optional fact box, and the start and skip buttons.
@Composable
private fun RecapScreen(topic: Topic, band: Band, lang: Lang, onContinue: () -> Unit) {
    val t = LocalTheme.current
    val s = LocalStrings.current
    val speaker = LocalSpeaker.current
    val recapOpen = remember { mutableStateOf(band != Band.C) } // open at first except for band C
    LaunchedEffect(Unit) { if (band == Band.A) speaker?.speak(topic.noteL(lang)) } // A reads it aloud
    Column(Modifier.fillMaxSize()) {
        // Back, start and skip all call onContinue, so leaving the recap by any route goes on to
        // the questions rather than out of the game.
        TopBar(topic.titleL(lang), onBack = onContinue, trailing = { Pill(s.warmUp, Color.White.copy(0.22f)) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg)) {
            // Only band C gets the tappable header. With the recap starting closed for band C,
            // this header is the only way to open it.
            if (band == Band.C) {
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
            AnimatedVisibility(visible = recapOpen.value) {
                Column {
                    SoftCard {
                        Text(topic.noteL(lang), color = Ink.text, fontSize = 16.sp)
                        // The replay button appears for bands other than C and only when a speaker
                        // is available.
                        if (band != Band.C && speaker != null) {
                            Spacer(Modifier.height(Space.sm))
                            GhostButton("🔊", onClick = { speaker.speak(topic.noteL(lang)) })
                        }
                    }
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
            // Start and Skip run the same callback; they differ only in look.
            BigButton(s.startQuestions, onContinue)
            Spacer(Modifier.height(Space.sm))
            GhostButton(s.skip, onClick = onContinue)
            Spacer(Modifier.height(Space.xxl))
        }
    }
}

// ---------- Segmented progress bar (per-answer colored: first-try / hint / current / empties) ----------

/**
 * One segment per entry in states. Colors: primary = first try, accent = after a hint,
 * faded primary = current segment, hairline = not yet answered.
 */
@Composable
private fun SegmentedProgressBar(states: List<SegState>, activeIndex: Int) {
    val t = LocalTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Space.lg, vertical = Space.md),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Answered states are checked before the active index, so the current segment shows its
        // result colour as soon as its question is solved. Until then it shows the faded primary.
        states.forEachIndexed { i, state ->
            val color = when {
                state == SegState.FirstTry -> t.primary
                state == SegState.AfterHint -> t.accent
                i == activeIndex -> t.primary.copy(alpha = 0.35f)
                else -> Ink.hairline
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(color)
            )
        }
    }
}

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

    // Remembered per topic id. A missing topic or store shows ComingSoon before any lesson state
    // is created.
    val topic = remember(topicId) { CurriculumRepo.topicById(topicId) }
    if (topic == null || store == null) { ComingSoon(); return }
    val facade = remember(store, activeChild) { ProgressFacade(store, activeChild) }
    val band = remember(topic.grade) { LessonEngine.bandForGrade(topic.grade) }
    // Built from the topic's grade and subject joined by an underscore. It is passed to
    // recordAttempt and to AdaptiveTierMemory as the course key.
    val courseId = "${topic.grade}_${topic.subject}"

    // The recap is shown only if the topic has a non-blank note or a non-blank fact in the current
    // language. Continuing clears the flag, and the flag is kept for as long as topicId stays the
    // same.
    val showRecap = remember(topicId) { mutableStateOf(topic.note.isNotBlank() || !topic.factL(lang).isNullOrBlank()) }
    if (showRecap.value) { RecapScreen(topic, band, lang) { showRecap.value = false }; return }

    // Asks the facade once per topic and tier, so recompositions do not move the attempt number
    // on.
    val attemptNo = remember(topicId, tier) { facade.nextAttemptNo(topicId) }
    val startedAt = remember(topicId, tier, attemptNo) { System.currentTimeMillis() }
    // Keyed on attemptNo as well, so the drawn questions stay fixed for the whole attempt. The
    // facade's activity history for the topic is passed into the draw.
    val draw = remember(topicId, tier, attemptNo) {
        LessonEngine.drawLesson(topic, tier, facade.effectiveChildId, attemptNo, facade.activityHistory(topicId))
    }
    val questions = draw.questions
    // An empty draw shows ComingSoon instead of a question screen.
    if (questions.isEmpty()) { ComingSoon(); return }

    // Band A gets four tries per question; every other band gets two.
    val maxTries = if (band == Band.A) 4 else 2
    // Per-question state, reset by gameScreenNext: index, tries, solved, correct, revealed and the
    // wrong-try count incorrect. The lists and map below span the whole attempt.
    val index = remember { mutableStateOf(0) }
    val tries = remember { mutableStateOf(0) }
    val solved = remember { mutableStateOf(false) }
    val correct = remember { mutableStateOf(false) }
    val revealed = remember { mutableStateOf(false) }
    val incorrect = remember { mutableStateOf(0) }
    // One Pending segment per drawn question, created once. gameScreenOnAnswer overwrites the
    // entry at the current index when a question is settled.
    val segments = remember { mutableStateListOf<SegState>().apply { repeat(questions.size) { add(SegState.Pending) } } }
    // Maps each drawn question's idx to true only if it was solved on the first try. This map is
    // what finishAttempt scores.
    val answers = remember { mutableStateMapOf<Int, Boolean>() }
    val missed = remember { mutableStateListOf<Int>() }
    // Local wrappers pass GameScreen's state holders into the top-level helpers, which read and
    // change them in place.
    fun advance() = gameScreenNext(
        questions, index, tries, solved, correct, revealed, incorrect,
        answers, tier, topic, facade, topicId, courseId, attemptNo, draw, startedAt, store, nav, missed,
    )
    fun answer(isCorrect: Boolean) = gameScreenOnAnswer(
        answers, questions[index.value], segments, missed, speaker, lang, maxTries,
        solved, tries, correct, index, revealed, incorrect, isCorrect,
    )

    // index.value stays within questions, because gameScreenNext moves it only while it is below
    // lastIndex.
    val current = questions[index.value]
    val activity = current.activity

    // Reads the prompt aloud for bands other than C whenever the question, language or band
    // changes.
    LaunchedEffect(index.value, lang, band) {
        if (band != Band.C) speaker?.speak(activity.promptL(lang))
    }
    // Restarts for each question and when solved changes. In band A a solved question moves on by
    // itself after 600 ms, or 900 ms if the answer was revealed. Clearing solved cancels the
    // pending wait.
    LaunchedEffect(solved.value, index.value) {
        if (solved.value && band == Band.A) {
            delay(if (revealed.value) 900L else 600L)
            advance()
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(topic.titleL(lang), onBack = { nav.home() },
            subtitle = fmt(s.questionOf, "a" to (index.value + 1), "b" to questions.size),
            trailing = { Pill(s.tierChip(tier), Color.White.copy(0.22f)) })
        SegmentedProgressBar(segments, index.value)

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

            // Once a question is solved the views are disabled, which switches their options into
            // the right, wrong or dimmed display.
            val enabled = !solved.value
            // incorrect.value is passed as each view's retryToken. Each wrong try bumps it and
            // resets the picks the view remembers.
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
                // The hint box shows only while a question is open after at least one wrong try.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(th.accentSoft).padding(Space.md)) {
                    Text("💡 ${activity.hintL(lang)}", color = Ink.text, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(Space.xxl))
        }

        Column(Modifier.padding(Space.lg)) {
            // A solved question shows success feedback if answered correctly. A revealed one shows
            // the hint in error colours instead.
            if (solved.value) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(
                    if (correct.value) Ink.successSoft else Ink.errorSoft).padding(Space.md)) {
                    Text(
                        if (correct.value) s.correctMsg else "💡 ${activity.hintL(lang)}",
                        color = if (correct.value) Ink.success else Ink.error,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Band A has no button because the LaunchedEffect above advances by itself. Other
                // bands advance only by tapping.
                if (band != Band.A) {
                    Spacer(Modifier.height(Space.md))
                    // The label switches to finish on the last question, where advance calls
                    // finishAttempt.
                    BigButton(if (index.value < questions.lastIndex) s.next else s.finish, { advance() })
                }
            } else if (tries.value > 0 && tries.value < maxTries) {
                GhostButton(s.tryAgainQuestion) {}
            }
        }
    }
}

private fun finishAttempt(
    answers: SnapshotStateMap<Int, Boolean>,
    questions: List<DrawnQuestion>,
    tier: Int,
    topic: Topic,
    facade: ProgressFacade,
    topicId: String,
    courseId: String,
    attemptNo: Int,
    result: DrawResult,
    startedAtMs: Long,
    store: Store,
    nav: Nav,
    missed: SnapshotStateList<Int>,
) {
    // Counts only first-try successes. Example: 5 questions with 3 solved first time gives correct
    // = 3, which is passed to scoring and stored as firstTry.
    val correct = answers.values.count { it }
    // Stars, score percent and points all come from LessonEngine, given drawn count, first-try
    // count, tier and grade.
    val score = LessonEngine.scoreAttempt(questions.size, correct, tier, topic.grade)
    // One timestamp serves as the finish time, the streak day and the badge time. The streak day
    // is nowMs / 86,400,000, the number of whole days since the epoch in UTC.
    val nowMs = System.currentTimeMillis()

    // 1) Persist the attempt; the unsigned seed is widened to Long.
    facade.recordAttempt(
        topicId = topicId,
        courseId = courseId,
        grade = topic.grade,
        tier = tier,
        attemptNo = attemptNo,
        seedUnsigned = result.seed.toUInt().toLong(),
        drawn = questions.size,
        firstTry = correct,
        stars = score.stars,
        scorePct = score.scorePct,
        startedAtMs = startedAtMs,
        finishedAtMs = nowMs,
        perActivity = answers.toMap(),
    )

    // 2) Bookkeeping: streak + badges.
    store.bumpStreak(nowMs / 86_400_000L)
    // Badge checks run after the attempt is recorded and read the facade's completed-topic and
    // total-star counts.
    if (facade.completedTopics() >= 1) store.awardBadge("first_lesson", nowMs)
    if (facade.totalStars() >= 25) store.awardBadge("star_25", nowMs)
    if (facade.completedTopics() >= 10) store.awardBadge("lessons_10", nowMs)
    // The perfect badge needs a score of at least 100 percent.
    if (score.scorePct >= 100) store.awardBadge("perfect", nowMs)

    // 3) Adaptive-tier memory → next-attempt suggestion (carried to the result).
    val suggest = AdaptiveTierMemory.record(
        facade.effectiveChildId, courseId, tier, score.scorePct,
    )

    // Hands the result screen the stars, score, points, the idx of each question not solved first
    // time, and the tier suggestion returned by AdaptiveTierMemory.
    nav.replace(
        Screen.Result(topicId, tier, score.stars, score.scorePct, score.points,
            missed.toList(), suggest),
    )
}

// Moves to the next question and resets its per-question state, or finishes the attempt after the last one.
private fun gameScreenNext(
    questions: List<DrawnQuestion>,
    questionIndex: MutableState<Int>,
    attempts: MutableState<Int>,
    answered: MutableState<Boolean>,
    lastCorrect: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
    wrongTaps: MutableState<Int>,
    answers: SnapshotStateMap<Int, Boolean>,
    tier: Int,
    topic: Topic,
    facade: ProgressFacade,
    topicId: String,
    courseId: String,
    attemptNo: Int,
    result: DrawResult,
    startedAtMs: Long,
    store: Store,
    nav: Nav,
    missed: SnapshotStateList<Int>,
) {
    // Before the last question, moves on and clears the six per-question states. answers, segments
    // and missed are kept. On the last question, finishes the attempt instead.
    if (questionIndex.value < questions.lastIndex) {
        questionIndex.value += 1; attempts.value = 0; answered.value = false
        lastCorrect.value = false; revealed.value = false; wrongTaps.value = 0
    } else {
        // Runs only when advancing past the last question, from the band A timer or the finish
        // button.
        finishAttempt(answers, questions, tier, topic, facade, topicId, courseId, attemptNo, result, startedAtMs, store, nav, missed)
    }
}

private fun gameScreenOnAnswer(
    answers: SnapshotStateMap<Int, Boolean>,
    question: DrawnQuestion,
    segments: SnapshotStateList<SegState>,
    missed: SnapshotStateList<Int>,
    speaker: Speaker?, lang: Lang,
    maxAttempts: Int,
    answered: MutableState<Boolean>,
    attempts: MutableState<Int>,
    lastCorrect: MutableState<Boolean>,
    questionIndex: MutableState<Int>,
    revealed: MutableState<Boolean>,
    wrongTaps: MutableState<Int>,
    isCorrect: Boolean,
) {
    // Taps after a question is settled are ignored, so each question is scored and added to missed
    // at most once.
    if (answered.value) return
    // Every tap counts as a try, right or wrong, before the outcome is checked.
    attempts.value += 1
    if (isCorrect) {
        lastCorrect.value = true; answered.value = true
        // Example with two tries: wrong then right leaves attempts at 2. firstTry is false, the
        // segment becomes AfterHint and the idx is added to missed.
        val firstTry = attempts.value == 1
        answers[question.idx] = firstTry
        segments[questionIndex.value] = if (firstTry) SegState.FirstTry else SegState.AfterHint
        // A late success still counts as missed, so the result lists every question not solved on
        // the first try.
        if (!firstTry) missed += question.idx
        // Spoken praise uses Urdu text when lang is Lang.UR and English otherwise.
        speaker?.speak(if (lang == Lang.UR) "بہت خوب!" else "Great job!")
    } else if (attempts.value >= maxAttempts) {
        // Out of attempts → reveal, count incorrect.
        lastCorrect.value = false; answered.value = true; revealed.value = true
        // Running out of tries settles the question as not first-try, reveals the answer and marks
        // its segment like a late success.
        answers[question.idx] = false
        segments[questionIndex.value] = SegState.AfterHint
        missed += question.idx
    } else {
        // Wrong but attempts remain → only show the red ✕ locally.
        lastCorrect.value = false
        // Bumping the wrong-try count changes the retryToken of the current view. That clears its
        // pick and re-enables the hint box via tries.
        wrongTaps.value += 1
    }
}

@Composable
private fun McqView(mcq: Activity.Mcq, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    // chosen is the tapped option index, or -1 before a tap. It resets when the question or
    // retryToken changes.
    var chosen by remember(mcq, retryToken) { mutableStateOf(-1) }
    val lang = LocalLang.current
    val options = mcq.optionsL(lang)

    mcq.emoji?.let { BigEmoji(it) }

    Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
        options.forEachIndexed { i, label ->
            OptionButton(label, mcq.optionsAreEmoji, optionState(enabled, chosen, i, mcq.answer)) {
                // Taps while disabled do nothing. A tap records the index and reports whether it
                // equals mcq.answer.
                if (enabled) {
                    chosen = i
                    onAnswer(i == mcq.answer)
                }
            }
        }
    }
}

// True/false question view: lays out its two answer buttons in a row and records the chosen one.
@Composable
private fun TrueFalseView(
    tf: Activity.TrueFalse,
    enabled: Boolean,
    retryToken: Int,
    onAnswer: (Boolean) -> Unit,
) {
    val s = LocalStrings.current
    var chosen by remember(tf, retryToken) { mutableStateOf(-1) } // 0 = true, 1 = false
    // Maps the Boolean answer to the button index: 0 for the true label, 1 for the false label.
    val correct = if (tf.answer) 0 else 1

    tf.emoji?.let { BigEmoji(it) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.md),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(s.trueLabel, s.falseLabel).forEachIndexed { i, label ->
            Box(modifier = Modifier.weight(1f)) {
                OptionButton(
                    text = label,
                    big = false,
                    state = optionState(enabled, chosen, i, correct),
                    onClick = {
                        if (enabled) {
                            chosen = i
                            // Button 0 means true, so the pick is correct when that matches
                            // tf.answer.
                            onAnswer((i == 0) == tf.answer)
                        }
                    },
                )
            }
        }
    }
}

// Shows the emoji to count, then numbered chips from 1 to max; the first chip picked is the answer.
@Composable
private fun CountView(
    c: Activity.Count,
    enabled: Boolean,
    retryToken: Int,
    onAnswer: (Boolean) -> Unit,
) {
    // Holds the picked number value, not a list index, or -1 before a pick. It is compared against
    // c.n for colouring.
    var chosen by remember(c, retryToken) { mutableStateOf(-1) }
    val colors = LocalTheme.current
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(colors.primary.copy(alpha = .08f)).padding(Space.lg),
        contentAlignment = Alignment.Center,
    ) {
        FlowRowCompat {
            // Draws the emoji c.n times; that count is the correct answer.
            for (i in 0 until c.n) {
                Text(c.emoji, Modifier.padding(4.dp), fontSize = 40.sp)
            }
        }
    }
    Spacer(Modifier.height(Space.lg))
    FlowRowCompat {
        (1..c.max).forEach { v ->
            Box(Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
                // The click handler is remembered against enabled, chosen and retryToken, so it
                // always sees their current values and the pick a retry starts anew.
                NumberChip(
                    v.toString(),
                    optionState(enabled, chosen, v, c.n),
                    remember(enabled, chosen, v, onAnswer, c, retryToken) {
                        {
                            // Only the first pick counts until retryToken or the question changes.
                            // Example: with c.n = 4, tapping 3 reports false and tapping 4 reports
                            // true.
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

// ---------- Spell ----------
// Shows the target word's scrambled letter chips, the answer built so far, and a clear button.
@Composable
private fun SpellView(act: Activity.Spell, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val theme = LocalTheme.current
    val lang = LocalLang.current
    // The word is uppercased so chip letters and the built answer compare case-consistently.
    val target = act.word.uppercase()
    // Scrambled once per word and retryToken, so the chip order holds steady between taps and is
    // reshuffled after a wrong try.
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
                    // Chips stay tappable while the built answer is shorter than the target. Each
                    // tap appends that chip's letter.
                    LetterChip(c.toString(), enabled && built.length < target.length) {
                        val next = built + c
                        built = next
                        // The answer is checked as soon as it reaches the target length. Example:
                        // target CAT with built CTA reports false and clears built.
                        if (next.length == target.length) {
                            val ok = next == target
                            // A wrong full-length answer is cleared before reporting, so the
                            // letters can be tapped again if tries remain.
                            if (!ok) built = ""
                            onAnswer(ok)
                        }
                    }
                }
        }
    }
    Spacer(Modifier.height(Space.sm))
    // Clear shows only while answering is enabled and at least one letter is built.
    if (enabled && built.isNotEmpty()) {
        GhostButton(if (lang == Lang.UR) "⌫ صاف کریں" else "⌫ Clear") { built = "" }
    }
}

/** Tap a left chip, then tap the right chip it belongs to. */
@Composable
private fun MatchView(match: Activity.Match, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val lang = LocalLang.current
    val pairs = match.pairsL(lang)
    val lefts = pairs.map { it.first }
    // Left labels keep pair order; right labels are shuffled once per question, language and
    // retryToken.
    val rightsShuffled = remember(match, lang, retryToken) { pairs.map { it.second }.shuffled() }
    // Holds the indexes of left labels already paired. It resets with the retryToken, so a wrong
    // pairing clears earlier matches.
    val matched = remember(match, lang, retryToken) { mutableStateListOf<Int>() }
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
                    // A left chip can be selected only while enabled and not yet matched.
                    // selectedLeft is -1 when none is chosen.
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
                    if (enabled && !done && selectedLeft >= 0) {
                        // A right tap is correct when it is the selected left label's partner.
                        // Completion compares the matched count with match.pairs, not the
                        // localized list.
                        if (pairs[selectedLeft].second == right) {
                            matched.add(selectedLeft)
                            selectedLeft = -1
                            if (matched.size == match.pairs.size) onAnswer(true)
                        } else {
                            // wrong pairing
                            onAnswer(false)
                            // A wrong pairing reports false. That bumps the wrong-try count, so
                            // the rights reshuffle and matched empties unless tries have run out.
                            selectedLeft = -1
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OrderView(order: Activity.Order, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    val lang = LocalLang.current
    val items = order.itemsL(lang); val answer = order.answerL(lang)
    // Items are shuffled once per question, language and retryToken; picked holds the child's
    // sequence.
    val pool = remember(order, lang, retryToken) { items.shuffled() }
    val picked = remember(order, lang, retryToken) { mutableStateListOf<String>() }
    val t = LocalTheme.current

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
                        // Picks are capped at the answer's length. The full sequence is reported
                        // once, as an exact in-order match against answer.
                        picked.add(s); if (picked.size == answer.size) onAnswer(picked.toList() == answer)
                    }
                })
            }
        }
    }
    Spacer(Modifier.height(Space.sm))
    // Clear empties the sequence so the child can start the order again.
    if (enabled && picked.isNotEmpty()) GhostButton(if (lang == Lang.UR) "⌫ صاف کریں" else "⌫ Clear") { picked.clear() }
}

private fun matchViewValue(state: MutableState<Int>): Int = state.value

private fun setMatchViewValue(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * While enabled every option is Idle. Once disabled the correct one is Right, the chosen wrong one
 * is Wrong and the rest are Dim. Example: answer 2, chosen 0 gives Wrong, Dim, Right.
 */
private fun optionState(enabled: Boolean, chosen: Int, i: Int, answer: Int) =
    if (enabled) OptState.Idle else if (i == answer) OptState.Right else if (i == chosen) OptState.Wrong else OptState.Dim

// Private composables for answer options and number chips in the lesson game.
@Composable
private fun OptionButton(text: String, big: Boolean, state: OptState, onClick: () -> Unit) {
    val th = LocalTheme.current
    // Idle and Dim share the surface colour and border here; only Right and Wrong change colour.
    val bg = when (state) { OptState.Right -> Ink.successSoft; OptState.Wrong -> Ink.errorSoft; OptState.Dim -> th.surface; else -> th.surface }
    val border = when (state) { OptState.Right -> Ink.success; OptState.Wrong -> Ink.error; else -> th.primary.copy(alpha = 0.25f) }
    // The box is always clickable; the callers ignore taps when their enabled flag is false.
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(bg).border(2.dp, border, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = if (big) 22.dp else 18.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Ink.text, fontSize = if (big) 26.sp else 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

@Composable
private fun NumberChip(text: String, state: OptState, onClick: () -> Unit) {
    val th = LocalTheme.current
    // Unlike OptionButton, a dimmed chip turns grey and idle chips use the primary colour.
    val color = when (state) { OptState.Right -> Ink.success; OptState.Wrong -> Ink.error; OptState.Dim -> Ink.hairline; else -> th.primary }
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black) }
}

// LetterChip and MatchChip draw a tappable label in a rounded box.
@Composable
private fun LetterChip(text: String, enabled: Boolean, onClick: () -> Unit) {
    val spec = LocalTheme.current
    // Disabled chips turn grey and ignore taps; the min size keeps short labels at least 54 dp
    // square.
    val modifier = Modifier
        .heightIn(min = 54.dp)
        .widthIn(min = 54.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(if (enabled) spec.accent else Ink.hairline)
        .clickable(enabled = enabled) { onClick() }
        .padding(horizontal = 16.dp, vertical = 12.dp)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            color = if (enabled) Ink.text else Ink.faint
        )
    }
}

@Composable
private fun MatchChip(text: String, selected: Boolean, done: Boolean, onClick: () -> Unit) {
    val spec = LocalTheme.current
    // A matched chip shows success colours even if it is also the selected one.
    val bg = when {
        done -> Ink.successSoft
        selected -> spec.primary.copy(alpha = 0.18f)
        else -> spec.surface
    }
    val border = when {
        done -> Ink.success
        selected -> spec.primary
        else -> Ink.hairline
    }
    // Clicks always reach onClick; MatchView decides whether a tap counts.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(bg)
        .border(2.dp, border, RoundedCornerShape(16.dp))
        .clickable { onClick() }
        .padding(14.dp)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Ink.text,
            textAlign = TextAlign.Center
        )
    }
}

// The lesson game's shared helpers: a large emoji label, a tinted
// round icon button, a centred wrapping row, a shuffle that tries to avoid the original
// order and a tier label lookup.

@Composable
private fun BigEmoji(emoji: String) {
    // Centres the emoji above the answer area with spacing below it.
    Box(Modifier.fillMaxWidth().padding(bottom = Space.lg), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 72.sp)
    }
}

@Composable
private fun RoundIconButtonTinted(emoji: String, onClick: () -> Unit) {
    val t = LocalTheme.current
    // A 44 dp round button with a faint primary tint, used to replay the prompt.
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(50)).background(t.primary.copy(alpha = 0.12f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(emoji, fontSize = 20.sp) }
}

/** Wrap helper: lays its content out in a full-width, centred row that wraps onto
 *  further lines when it runs out of space. */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun FlowRowCompat(content: @Composable () -> Unit) {
    // Centres each wrapped line and stretches to full width, so chips stay centred under the
    // prompt.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.Top,
        content = { content() }
    )
}

private fun <T> scramble(list: List<T>): List<T> {
    // Lists of fewer than two items are returned as they are, since no other order exists.
    if (list.size < 2) return list
    var out = list.shuffled(); var tries = 0
    // Up to five reshuffles, six shuffles in all. For two distinct letters the original order
    // survives with odds of 1 in 64. For a word like AA every shuffle equals the input, so it
    // comes back unchanged.
    while (out == list && tries < 5) { out = list.shuffled(); tries++ }
    return out
}

/**
 * Tier 1 maps to Explorer, tier 3 to Champion, and any other number to Challenger.
 */
private fun StringSet.tierChip(tier: Int) = when (tier) { 1 -> tierExplorer; 3 -> tierChampion; else -> tierChallenger }
