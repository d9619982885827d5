package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState

// Restarts the quiz from the first question with no answer chosen and no score.
internal class ResetQuizAction(
    private val idxState: MutableState<Int>,
    private val chosenState: MutableState<Int>,
    private val correctState: MutableState<Int>,
    private val doneState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // -1 marks "no option chosen", the same value NextQuestionAction sets when it moves on.
        idxState.value = 0; chosenState.value = -1; correctState.value = 0; doneState.value = false
    }
}
