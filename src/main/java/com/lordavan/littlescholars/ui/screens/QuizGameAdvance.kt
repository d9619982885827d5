/*
 * Moves a quiz to its next question, or calls onFinish instead when the current index is already
 * the last item.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.homework.PQuiz

internal class QuizGameAdvance(
    private val items: List<PQuiz>,
    private val onFinish: () -> Unit,
    private val idx: MutableState<Int>,
    private val picked: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // With three items, index 2 finishes; index 0 or 1 steps forward.
        if (idx.value == items.lastIndex) {
            onFinish()
        } else {
            idx.value++
            picked.value = null
        }
    }
}
