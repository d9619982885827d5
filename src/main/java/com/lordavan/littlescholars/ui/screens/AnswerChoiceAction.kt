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
        // The same answer check picks the feedback: praise for a match, encouragement otherwise,
        // spoken in the voice of lang.tag.
        val ok = i == quiz.answer
        if (ok) speaker?.praise(
            if (lang == Lang.UR) "شاباش!" else "Correct!", lang.tag)
        else speaker?.encourage(lang.tag)
    }
}
