/*
 * Plays the Grade 1 Numbers to 20 lesson through the UI, using a fixed answer table keyed by
 * prompt text so the shuffled question order does not matter. The first test puts an active child
 * in Store before launch, answers seven questions right first time and one after a wrong tap, then
 * checks the score screen, the stars kept per child rather than globally, the badge, the streak,
 * the unsynced journal entry, and how Home, Rewards and the unit list show them. The second runs
 * with no child and checks that a count question takes the right answer after a wrong one.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.robolectric.RuntimeEnvironment
import com.lordavan.littlescholars.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LessonFlowTest {
    /** g1_math_1's tier-2 draw (all eight of its tier-1/2 questions): prompt -> the taps that answer it. */
    private val answers = mapOf(
        "Which number comes after 12?" to listOf("13"),
        "15 is more than 9." to listOf("👍 True"),
        "How many apples?" to listOf("7"),
        "Spell the number 10." to listOf("T", "E", "N"),
        "Match the number to its word." to listOf("3", "three", "5", "five", "8", "eight"),
        "Put the numbers from smallest to biggest." to listOf("9", "11", "14", "17"),
        "How many fingers are on one hand?" to listOf("5"),
        "How many stars?" to listOf("4"),
    )

    /**
     * Waits for the label first; callers pass scroll = false for Next, Finish and the back arrow,
     * which are clicked without scrolling.
     */
    private fun ComposeUiTest.tap(text: String, scroll: Boolean = true) {
        waitForText(text)
        onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    fun playsALessonForTheActiveChild() = runComposeUiTest {
        val store = Store(RuntimeEnvironment.getApplication())
        // The child is stored and made active before launch, so the app starts with kid1 already
        // playing.
        store.upsertChild("kid1", "Ali", "owl", "g1", 2, false, false, 1L)
        store.setActiveChildId("kid1")
        startApp()
        tap("Grade 1"); tap("Maths"); tap("Numbers to 20"); tap("Start Lesson ▶"); tap("Start Questions ▶")
        repeat(8) { q ->
            waitForText("Question ${q + 1} of 8")
            // Finds which known prompt is on screen; single fails when none or more than one is
            // found.
            val prompt = answers.keys.single { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            // One wrong first try: the hint shows and the retry still solves it, but not first time.
            if (prompt == "Which number comes after 12?") { tap("11"); waitForText("💡 Count on from 12.") }
            answers.getValue(prompt).forEach { tap(it) }
            tap(if (q < 7) "Next ▶" else "Finish 🎉", scroll = false)
        }
        // 7 of 8 at first try: 88%, two stars, 7 × 10 × 1.5 + 20 points, the missed one to review.
        waitForText("Great work!")
        onNodeWithText("88% correct").assertExists()
        onNodeWithText("125 points").assertExists()
        assertEquals(2, onAllNodesWithText("⭐").fetchSemanticsNodes().size)
        onNodeWithText("Which number comes after 12?").assertExists()

        assertEquals(2, store.topicStarsForChild("kid1", "g1_math_1"))
        // The global star count stays at zero because the attempt belongs to kid1.
        assertEquals(0, store.topicStars("g1_math_1"))
        assertEquals(setOf("first_lesson"), store.badges())
        assertEquals(1, store.streak())
        val journal = store.unsyncedJournal().single { it.kind == "attempt" }
        assertEquals("kid1", journal.childId)
        // The journal payload carries the same first-try count as the score screen.
        assertTrue(journal.payloadJson.contains("\"firstTry\":7"))

        // Home and Rewards count the stars and the badge; the lesson's stars show on its unit.
        tap("More Lessons 📖"); waitForText("2 earned"); tap("My Stars")
        waitForText("First Lesson")
        assertEquals(1, onAllNodesWithText("Earned", useUnmergedTree = true).fetchSemanticsNodes().size)
        tap("‹", scroll = false); tap("Grade 1"); tap("Maths"); waitForText("Numbers to 20")
        // Counting ★ in the unmerged tree checks that exactly two stars show on the unit entry.
        assertEquals(2, onAllNodesWithText("★", useUnmergedTree = true).fetchSemanticsNodes().size)
    }

    @Test
    fun aCountQuestionTakesTheRightTapAfterAWrongOne() = runComposeUiTest {
        startApp()
        tap("Grade 1"); tap("Maths"); tap("Numbers to 20"); tap("Start Lesson ▶"); tap("Start Questions ▶")
        var q = 0
        while (true) {
            waitForText("Question ${q + 1} of 8")
            val prompt = answers.keys.single { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            // Stops at the count question wherever the shuffle placed it, answering earlier ones
            // from the table.
            if (prompt == "How many apples?") break
            answers.getValue(prompt).forEach { tap(it) }
            tap("Next ▶", scroll = false)
            q++
        }
        // A wrong count shows the hint; the right count after it solves the question, and the lesson goes on.
        tap("6"); waitForText("💡 Touch each apple as you count.")
        tap("7"); waitForText("🎉 Great job! That's right.")
        // q is zero-based, so questions 1 to 7 end with Next and the eighth with Finish.
        if (q < 7) { tap("Next ▶", scroll = false); waitForText("Question ${q + 2} of 8") }
        else { tap("Finish 🎉", scroll = false); waitForText("Great work!") }
    }
}
