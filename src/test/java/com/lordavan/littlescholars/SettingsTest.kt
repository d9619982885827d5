/*
 * Drives the whole app under Robolectric to check two things: back climbs one screen at a time
 * until Home hands it to the system, and the name, language, colour theme and sound switch chosen
 * in settings are still in place after a new MainActivity starts. The first runComposeUiTest block
 * changes every setting and the second builds a fresh activity that must read them all back, so
 * the two blocks only work in this order inside one test. A separate test drives Speaker through
 * Robolectric's TextToSpeech shadow to check language choice, early calls and silence when
 * disabled.
 */
package com.lordavan.littlescholars

import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.robolectric.RuntimeEnvironment
import com.lordavan.littlescholars.util.Speaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The greeting expected once the name is entered and Urdu chosen; it is waited for after
     * leaving settings and again on the second start.
     */
    private val urGreeting = "السلام علیکم Ayesha! 🦉"

    @Test
    fun settingsAreKeptAcrossStartsAndBackGoesUpScreenByScreen() {
        runComposeUiTest {
            val activity = startApp()
            // Back goes up one screen at a time.
            onNodeWithText("Grade 1").performScrollTo().performClick()
            onNodeWithText("Maths").performClick()
            // Substring match, since the course screen only has to show some text containing
            // "Unit".
            waitForText("Unit", substring = true)
            // onBackPressed is called on the activity directly, and each press must land exactly
            // one level up: course to subjects, then subjects to Home.
            activity.onBackPressed()
            waitForText("Pick a subject to play")
            activity.onBackPressed()
            waitForText("Choose your class")
            // Change every setting.
            onNodeWithText("⚙️").performClick()
            // onNode fails when several nodes match, so the name field must stay the only node
            // with a set-text action on the settings screen.
            onNode(hasSetTextAction()).performTextInput("Ayesha")
            // The language switch applies at once, which is why the next wait looks for the Urdu
            // settings title before any further clicks.
            onNodeWithText("اردو").performClick()
            waitForText("ترتیبات")
            onNodeWithText("💙 Blue").performScrollTo().performClick()
            // The same single-match rule applies to the sound switch. Clicking it turns speech
            // off, which the second start checks through speaker.enabled.
            onNode(isToggleable()).performScrollTo().performClick()
            activity.onBackPressed()
            waitForText(urGreeting)
            // At Home, back is left to the system.
            activity.onBackPressed()
            // isFinishing shows that Home did not consume the back press.
            assertTrue(activity.isFinishing)
        }
        // A second start finds all four kept.
        runComposeUiTest {
            // startApp is not used here because it waits for the English Home heading, and after
            // the change Home is in Urdu.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            setContent { activity.content.value!!.invoke() }
            waitForText(urGreeting)
            waitForText("اپنی جماعت چنیں")
            // Right-to-left: the settings button sits left of the greeting.
            val gear = onNodeWithText("⚙️").fetchSemanticsNode().boundsInRoot
            // In a right-to-left layout the gear's right edge is at or left of the greeting's left
            // edge; a left-to-right layout would place it on the other side.
            assertTrue(gear.right <= onNodeWithText(urGreeting).fetchSemanticsNode().boundsInRoot.left)
            // The blue theme paints the top bar.
            val top = onRoot().captureToImage().toPixelMap()[2, 2]
            assertTrue("top bar $top", top.blue > 0.8f && top.red < 0.4f)
            // speaker is a private field of MainActivity and is read by reflection. Its enabled
            // flag must come back false after the sound switch was turned off before the restart.
            val speaker = MainActivity::class.java.getDeclaredField("speaker")
                .apply { isAccessible = true }.get(activity) as Speaker
            assertFalse(speaker.enabled)
        }
    }

    @Test
    fun speakerSpeaksInTheChosenLanguageAndStaysQuietWhenOff() {
        val speaker = Speaker(RuntimeEnvironment.getApplication())
        // The shadow of the most recently created TextToSpeech is taken right after the Speaker is
        // built, so the test can fire its init callback by hand.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Spoken before the engine reports ready. The null check after init shows that this text
        // was dropped, not queued and replayed.
        speaker.speak("too early")
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the engine reports ready
        assertNull(tts.lastSpokenText)
        speaker.lang = "ur"
        speaker.speak("سلام")
        assertEquals("سلام", tts.lastSpokenText)
        // Language "ur" maps to the Locale ur_PK.
        assertEquals(Locale("ur", "PK"), tts.currentLanguage)
        speaker.encourage("en")
        // encourage takes its own language argument and switches the engine to US English even
        // though lang is still "ur".
        assertEquals(Locale.US, tts.currentLanguage)
        // Cleared so that the next null check can only pass if a disabled speaker sends nothing to
        // the engine.
        tts.clearLastSpokenText()
        speaker.enabled = false
        speaker.speak("Hello")
        assertNull(tts.lastSpokenText)
    }
}
