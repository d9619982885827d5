/*
 * Smoke-tests launch: the app opens on the home screen, showing the greeting used when no child is
 * playing and the My Stars entry.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAtHome() = runComposeUiTest {
        startApp()
        onNodeWithText("Hi there! 🦉").assertExists()
        onNodeWithText("My Stars").assertExists()
    }
}
