package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.content.ExQuiz
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.util.Speaker

// Tapping answer option `i`: records the choice, counts it if correct and speaks feedback.
internal class AnswerChoiceAction(
    private val i: Int,
    private val quiz: ExQuiz,
    private val speaker: Speaker?,
    private val lang: Lang,
    private val chosenState: MutableState<Int>,
    private val correctState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The choice is always recorded, but only a match with quiz.answer adds to the correct
        // count.
        chosenState.value = i; if (i == quiz.answer) correctState.value = correctState.value + 1
        // The phrase depends on the same answer check, and the isUr(lang) check picks which
        // language's phrase is spoken.
        speaker?.speak(if (i == quiz.answer) (if (isUr(lang)) "بہت خوب!" else "Great job!")
        else (if (isUr(lang)) "اچھی کوشش!" else "Good try!"))
    }
}
