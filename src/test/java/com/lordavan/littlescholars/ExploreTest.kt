/*
 * Drives the Explore Tech flow from the home screen through one level's card, its quiz and the
 * link onward, while checking what the text-to-speech engine says. Speech is read from
 * Robolectric's shadow of the most recent TextToSpeech instance, whose listener is first told that
 * initialisation succeeded. The test then checks the saved results: stars, badge and streak after
 * a two-of-three finish, and that a perfect replay leaves the stars and play count unchanged.
 */
package com.lordavan.littlescholars

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.lordavan.littlescholars.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    /**
     * Always takes the last TextToSpeech created, so it relies on the screen under test owning the
     * newest engine.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech)
    private fun spoken(): String? = tts().lastSpokenText

    @Test
    fun homeToAFinishedLevelQuiz() = runComposeUiTest {
        val activity = startApp()
        // Calls the listener the app registered with SUCCESS; every spoken-text assertion below
        // comes after this.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS) // the speech engine reports ready
        onNodeWithText("Explore Tech").performScrollTo().performClick()
        onNodeWithText("Computers").performClick()
        onNodeWithText("1946").performClick()
        waitForText("1946 — ENIAC")
        // A card opens on tap and reads its answer aloud.
        onNodeWithText("What does a keyboard do?").performScrollTo().performClick()
        waitForText("It lets you type letters and numbers.")
        // Takes the last matching node, since several read-aloud buttons can be on screen and the
        // opened card's is expected to be the latest one.
        onAllNodesWithText("🔊 Read to me").onLast().performScrollTo().performClick()
        assertEquals("It lets you type letters and numbers.", spoken())

        // The quiz: two right, one wrong; each answer is praised or encouraged aloud.
        fun answer(option: String, next: String) {
            onAllNodesWithText(option).onLast().performScrollTo().performClick()
            onNodeWithText(next).performScrollTo().performClick()
        }
        onNodeWithText("🎯 Take the quiz").performScrollTo().performClick()
        answer("Keyboard", "Next →")
        assertEquals("Correct!", spoken())
        answer("Mouse", "Next →")
        assertEquals("Nice try! Have another go!", spoken())
        answer("Point and click", "Finish 🎉")
        waitForText("2 / 3 correct!")
        val store = Store(activity)
        val topic = "explore_computers_computers_1"
        // Two of three correct is stored as two stars for this topic.
        assertEquals(2, store.topicStars(topic))
        assertTrue("tech_explorer" in store.badges())
        assertEquals(1, store.streak())

        // A perfect replay changes nothing stored: completion is saved on the first finish only.
        onNodeWithText("↻ Play again").performScrollTo().performClick()
        answer("Keyboard", "Next →"); answer("Screen", "Next →"); answer("Point and click", "Finish 🎉")
        waitForText("3 / 3 correct!")
        assertEquals(2, store.topicStars(topic))
        assertEquals(1, store.playsForTopic(topic))

        // The next-track link opens The Internet.
        onNodeWithText("Next: The Internet").performScrollTo().performClick()
        waitForText("🌐  Computers talking to each other")
    }
}
