package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.content.ExQuiz
import com.lordavan.littlescholars.data.Store

// Tapping "Next →" / "Finish 🎉": after the last question the score is awarded (first finish only)
// and the quiz is marked done, otherwise it moves on to the next question with no answer chosen.
internal class NextQuestionAction(
    private val items: List<ExQuiz>,
    private val idxState: MutableState<Int>,
    private val store: Store?,
    private val trackId: String,
    private val levelId: String,
    private val correctState: MutableState<Int>,
    private val doneState: MutableState<Boolean>,
    private val chosenState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The current question counts as last when idx + 1 reaches items.size. For example, with 5
        // items, index 4 awards the score. An empty list awards immediately.
        if (idxState.value + 1 >= items.size) {
            // Completion is recorded only on the first finish (no stars saved for the level yet).
            // Replays just show the result card again and leave the stored progress as it is.
            if (store?.topicStars("explore_${trackId}_$levelId") == 0) award(store, items, trackId, levelId, correctState)
            doneState.value = true
        } else { idxState.value = idxState.value + 1; chosenState.value = -1 }
    }
}
