/*
 * Runs the app by hand: MainActivity is built under Robolectric, its Compose content is shown in a
 * Compose Desktop window on a separate thread, and the test thread keeps pumping Robolectric's
 * paused main looper until the window closes or the activity finishes. The two threads share only
 * the open flag and the activity. Escape key-downs become onBackPressed, so pressing back at Home
 * finishes the activity and ends the loop. The stub backend is started first so its URL properties
 * exist before the activity is built.
 */
package com.lordavan.littlescholars

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The app's start (README): MainActivity started the way Android would, by Robolectric, and its
 * content shown in a desktop window. Escape is the system back. The normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Robolectric sets it true; the window needs it false.
        System.setProperty("java.awt.headless", "false")
        // Reading baseUrl forces the lazy server to start and set the littlescholars.*.url
        // properties before MainActivity is built.
        stubServer.baseUrl
        // Path taken from littlescholars.photo, defaulting to photo.png in the working directory;
        // the file is handed to answerPhotoIntents on every turn of the loop.
        val photo = File(System.getProperty("littlescholars.photo", "photo.png"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The device's speech engine reports ready; Robolectric's stand-in never does by itself.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // AtomicBoolean because the window thread writes the flag and the test thread reads it.
        val open = AtomicBoolean(true)
        thread(name = "window") {
            // exitProcessOnExit = false makes closing the window return from application instead
            // of ending the JVM along with the test run.
            application(exitProcessOnExit = false) {
                Window(
                    onCloseRequest = { open.set(false); exitApplication() },
                    title = "Little Scholars",
                    state = rememberWindowState(width = 420.dp, height = 860.dp),
                    onKeyEvent = {
                        if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
                            // Returning true marks the Escape press as consumed; key-ups and all
                            // other keys return false and pass on.
                            @Suppress("DEPRECATION") activity.onBackPressed(); true
                        } else false
                    },
                ) { activity.content.value?.invoke() }
            }
            // Also cleared when application returns for any reason, so the loop never keeps
            // waiting on a window that is gone.
            open.set(false)
        }
        // Robolectric's main looper is paused: keep running what is posted to it while the window is open.
        while (open.get() && !activity.isFinishing) {
            // idle runs everything posted to the main looper so far. Without it, work the activity
            // posts would never run while the window is open.
            shadowOf(Looper.getMainLooper()).idle()
            answerPhotoIntents(activity, photo)
            // The short sleep keeps the loop from spinning a core between looper turns.
            Thread.sleep(20)
        }
    }
}
