package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.content.Topic
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.engine.AdaptiveTierMemory
import com.lordavan.littlescholars.engine.DrawResult
import com.lordavan.littlescholars.engine.DrawnQuestion
import com.lordavan.littlescholars.engine.LessonEngine
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.localLang
import com.lordavan.littlescholars.util.Speaker

private fun finishAttempt(
    answers: SnapshotStateMap<Int, Boolean>,
    questions: List<DrawnQuestion>,
    tier: Int,
    topic: Topic,
    facade: ProgressFacade,
    topicId: String,
    activityId: String,
    attemptNo: Int,
    result: DrawResult,
    elapsedMs: Long,
    store: Store,
    nav: Nav,
    missed: SnapshotStateList<Int>,
) {
    // Only first-try answers are true in the map, so a question answered after a retry or revealed
    // scores as wrong.
    val correct = answers.values.count { it }
    val score = LessonEngine.scoreAttempt(questions.size, correct, tier, topic.grade)
    val nowMs = System.currentTimeMillis()

    // 1) Persist the attempt; the unsigned seed is widened to Long.
    facade.recordAttempt(
        topicId = topicId,
        activityId = activityId,
        grade = topic.grade,
        tier = tier,
        attemptNo = attemptNo,
        seed = result.seed.toLong(),
        total = questions.size,
        correct = correct,
        stars = score.stars,
        scorePct = score.scorePct,
        durationMs = elapsedMs,
        nowEpochMs = nowMs,
        answers = answers.toMap(),
    )

    // 2) Bookkeeping: streak + badges.
    store.bumpStreak(nowMs / 86_400_000L)
    if (store.completedTopics() >= 1) store.awardBadge("first_lesson", nowMs)
    if (store.totalStars() >= 25) store.awardBadge("star_25", nowMs)
    if (store.completedTopics() >= 10) store.awardBadge("lessons_10", nowMs)
    if (score.scorePct >= 100) store.awardBadge("perfect", nowMs)

    // 3) Adaptive-tier memory → next-attempt suggestion (carried to the result).
    val suggest = AdaptiveTierMemory.record(
        facade.effectiveChildId, activityId, tier, score.scorePct,
    )

    nav.replace(
        Screen.Result(topicId, tier, score.stars, score.scorePct, score.points,
            missed.toList(), suggest),
    )
}

// Moves to the next question and resets its per-question state, or finishes the attempt after the last one.
private fun advance(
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
    activityId: String,
    attemptNo: Int,
    result: DrawResult,
    elapsedMs: Long,
    store: Store,
    nav: Nav,
    missed: SnapshotStateList<Int>,
) {
    // With an empty question list lastIndex is -1, so the attempt finishes straight away with zero
    // correct.
    if (questionIndex.value < questions.lastIndex) {
        // Per-question state is cleared so the next question starts with zero attempts and nothing
        // revealed.
        questionIndex.value += 1; attempts.value = 0; answered.value = false
        lastCorrect.value = false; revealed.value = false; wrongTaps.value = 0
    } else {
        finishAttempt(answers, questions, tier, topic, facade, topicId, activityId, attemptNo, result, elapsedMs, store, nav, missed)
    }
}

private fun onAnswer(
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
    // Once a question is settled, further taps return here, so attempts, answers and missed are
    // never counted twice for one question.
    if (answered.value) return
    attempts.value += 1
    if (isCorrect) {
        lastCorrect.value = true; answered.value = true
        // attempts was just incremented, so 1 means the first tap was right; a correct answer on a
        // later tap is stored as false.
        val firstTry = attempts.value == 1
        answers[question.idx] = firstTry
        segments[questionIndex.value] = if (firstTry) SegState.FirstTry else SegState.AfterHint
        // A question lands in missed at most once: here on a late correct answer, or below when
        // attempts run out.
        if (!firstTry) missed += question.idx
        speaker?.speak(if (lang == Lang.UR) "بہت خوب!" else "Great job!")
    } else if (attempts.value >= maxAttempts) {
        // Out of attempts → reveal, count incorrect.
        lastCorrect.value = false; answered.value = true; revealed.value = true
        answers[question.idx] = false
        segments[questionIndex.value] = SegState.AfterHint
        missed += question.idx
    } else {
        // Wrong but attempts remain → only show the red ✕ locally.
        lastCorrect.value = false
        // Counts only wrong taps that leave attempts remaining; the final wrong tap reveals
        // instead.
        wrongTaps.value += 1
    }
}

@Composable
private fun McqView(mcq: Activity.Mcq, enabled: Boolean, retryToken: Int, onAnswer: (Boolean) -> Unit) {
    // Keying on retryToken resets the choice to -1 (no option) whenever the token changes,
    // clearing the previous highlight.
    var chosen by remember(mcq, retryToken) { mutableStateOf(-1) }
    val lang = localLang.current
    val options = mcq.optionsL(lang)

    mcq.emoji?.let { BigEmoji(it) }

    Column(verticalArrangement = Arrangement.spacedBy(Space.md)) {
        options.forEachIndexed { i, label ->
            OptionButton(label, mcq.optionsAreEmoji, optionState(enabled, chosen, i, mcq.answer)) {
                // Taps while disabled are ignored, so no answer is reported and the choice stays
                // unchanged.
                if (enabled) {
                    chosen = i
                    onAnswer(i == mcq.answer)
                }
            }
        }
    }
}
