/*
 * Click handler that first returns home, then opens the lesson for the next topic.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

internal class ResultScreenHomeAndLesson(
    private val nav: Nav,
    private val nextTopicId: String,
) : () -> Unit {
    override operator fun invoke() {
        // Order matters here: the lesson is opened after going home, not before.
        nav.home()
        nav.go(Screen.Lesson(nextTopicId))
    }
}
