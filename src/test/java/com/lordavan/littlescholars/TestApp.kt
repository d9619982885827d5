/*
 * Shared test helpers: a single lazily started backend for the whole JVM, a way to launch
 * MainActivity inside a ComposeUiTest, and a text wait with a wall-clock deadline. Tests that talk
 * to the network read stubServer.baseUrl first, because that read is what starts the server and
 * sets the service URL properties.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import com.lordavan.littlescholars.stubs.StubServer
import org.robolectric.Robolectric
import java.io.File

/**
 * The stand-in backend, started once for the JVM; every client points at it. The content hub serves
 * the folder that littlescholars.content.dir names (the bundled content by default).
 */
val stubServer: StubServer by lazy {
    // All five service URL properties point at the same server. They are set only on first access,
    // so this has to be touched before any code that reads them.
    StubServer(File(System.getProperty("littlescholars.content.dir", "src/main/assets/content"))).start().also { server ->
        listOf("auth", "sync", "content", "homework", "ai").forEach {
            System.setProperty("littlescholars.$it.url", server.baseUrl)
        }
    }
}

/** Starts MainActivity as Android would and shows its content, waiting for Home. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): MainActivity {
    stubServer.baseUrl
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // content is expected to be set once setup() returns; the !! fails the test if it is not.
    setContent { activity.content.value!!.invoke() }
    waitForText("Choose your class")
    return activity
}

/**
 * Waits for [text] to show. The deadline is kept in real time here: under Robolectric's paused clock
 * waitUntil's own timeout never passes, and a missing text would hang the run instead of failing it.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) {
    val deadline = System.currentTimeMillis() + 30_000
    // waitUntil polls this condition, and throwing from inside it ends the wait with that error
    // once 30 s of real time have passed.
    waitUntil {
        if (System.currentTimeMillis() > deadline) throw AssertionError("'$text' not shown")
        // onAllNodesWithText is used because it neither throws on zero matches nor on several,
        // unlike onNodeWithText.
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}
