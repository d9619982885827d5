/*
 * Plays the Shapes picture-match game to its end without knowing the step order, telling each step
 * by its instruction text and answering from the four shape names. Pictures are found by content
 * description and words by text, so the test depends on each picture's description being its term.
 * It records every step kind met and requires all three before the Great work! screen.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PictureMatchTest {
    @Test
    fun playsAGameThroughEveryStepKindToItsEnd() = runComposeUiTest {
        startApp()
        onNodeWithText("Picture Match").performScrollTo().performClick()
        onNodeWithText("Shapes").performClick()
        val terms = listOf("Circle", "Square", "Triangle", "Star")
        fun has(text: String, sub: Boolean = false) = onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty()
        fun shown(term: String) = onAllNodesWithContentDescription(term).fetchSemanticsNodes().isNotEmpty()
        val kinds = mutableSetOf<String>()
        // Steps are shuffled: read what each one asks, then tap like a child would.
        var steps = 0
        while (!has("Great work!")) {
            // Caps the loop at ten steps so a game that never ends fails with a message instead of
            // hanging.
            check(steps++ < 10) { "the game never finished" }
            when {
                has("Match each picture to its word") -> {
                    kinds += "match"
                    // Each pair is made by tapping a picture and then its word, for all four
                    // terms.
                    terms.forEach { onNodeWithContentDescription(it).performClick(); onNodeWithText(it).performClick() }
                }
                has("Find the picture: ", sub = true) -> {
                    kinds += "picture"
                    val title = onAllNodesWithText("Find the picture: ", substring = true).fetchSemanticsNodes()
                        .single().config[SemanticsProperties.Text].joinToString()
                    // The term is whatever follows the prefix in the title; for example Find the
                    // picture: Star leads to tapping the picture described as Star.
                    onNodeWithContentDescription(title.removePrefix("Find the picture: ")).performClick()
                }
                has("Find the word") -> {
                    kinds += "word"
                    // Exactly one term's picture is expected on screen, and that term is the word
                    // to tap.
                    onNodeWithText(terms.single { shown(it) }).performClick()
                }
                else -> error("unknown step")
            }
        }
        assertEquals(setOf("match", "picture", "word"), kinds)
    }
}
