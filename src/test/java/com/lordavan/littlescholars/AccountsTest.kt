/*
 * Runs an end-to-end account journey under Robolectric across two separate app launches that share
 * one email and password. The first launch signs up, adds a child profile, waits for the server to
 * mark it synced, records a lesson attempt and fakes the network coming back so the journal
 * drains, then signs out. Deleting the local database between launches means the second launch can
 * only get the child, its stars and its active status back from the server by signing in. Removing
 * the profile at the end checks that no child is left active.
 */
package com.lordavan.littlescholars

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.robolectric.RuntimeEnvironment
import com.lordavan.littlescholars.auth.SecureTokenStore
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.data.Store
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The nanosecond suffix gives each run a fresh address, so sign-up never collides with an
     * account made by an earlier run.
     */
    private val email = "parent${System.nanoTime()}@example.com"

    /**
     * Waits for the label, then clicks the single node that has both that text and a click action,
     * so plain labels with the same text are not matched.
     */
    private fun ComposeUiTest.tap(text: String) {
        waitForText(text)
        val node = onNode(hasText(text) and hasClickAction())
        runCatching { node.performScrollTo() } // top-bar buttons sit outside the scrolling column
        node.performClick()
    }

    /**
     * Fills text fields in on-screen order: the i-th value goes into the i-th editable node, so
     * the arguments must follow the form's field order.
     */
    private fun ComposeUiTest.type(vararg values: String) =
        values.forEachIndexed { i, v -> onAllNodes(hasSetTextAction())[i].performTextInput(v) }

    @Test
    fun signUpAddChildPlayAndFindItAllAgainAfterSigningInAfresh() {
        runComposeUiTest {
            val activity = startApp()
            tap("⚙️"); tap("Sign In"); tap("Don't have an account? Sign up")
            type("Parent", email, "secret123")
            tap("Create Account")
            tap("+ Add Profile")
            type("Ali")
            tap("\uD83E\uDD8A"); tap("Grade 1"); tap("Save Profile")
            // The new child is linked to the account and stays the one playing, under its server id.
            val store = Store(ctx)
            // Sync happens in the background, so this polls until exactly one child exists and is
            // marked synced before reading it.
            waitUntil(timeoutMillis = 20_000) { store.children().singleOrNull()?.synced == true }
            val child = store.children().single()
            assertEquals(listOf("Ali", "fox", "g1"), listOf(child.name, child.avatar, child.grade))
            activity.onBackPressed()
            waitForText("Hi Ali! 🦉")
            // Ali plays a lesson; the attempt goes out when the network comes back.
            ProgressFacade(store, store.activeChildId()).recordAttempt("g1_math_1", "g1_math", "g1", 2, 1, 7L,
                8, 8, 3, 100, 1_000L, 2_000L, mapOf(0 to true))
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            // Fires onAvailable on every registered network callback to stand in for connectivity
            // returning; the wait that follows passes once nothing in the journal is left
            // unsynced.
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            waitUntil(timeoutMillis = 20_000) { store.unsyncedJournal().isEmpty() }
            // Sign out from the Settings account card.
            tap("⚙️"); waitForText("Signed in as $email"); tap("Sign Out")
            waitUntil(timeoutMillis = 20_000) { !SecureTokenStore.isSignedIn(ctx) }
            store.close()
        }
        // A fresh store: signing in brings back the child and its stars.
        ctx.deleteDatabase("littlescholars.db")
        runComposeUiTest {
            val activity = startApp()
            tap("⚙️"); tap("Sign In")
            type(email, "secret123")
            tap("Sign In")
            tap("Ali")
            waitForText("Hi Ali! 🦉")
            val store = Store(ctx)
            val id = store.children().single().id
            // Stars come back through a background pull, so this polls until the topic recorded
            // before sign-out reads three stars again.
            waitUntil(timeoutMillis = 20_000) { store.topicStarsForChild(id, "g1_math_1") == 3 }
            assertEquals(id, store.activeChildId())
            // Removing the profile, after confirming, leaves no one playing.
            tap("Who's playing?"); tap("✕"); tap("Remove Profile")
            waitUntil(timeoutMillis = 20_000) { store.children().isEmpty() }
            activity.onBackPressed()
            waitForText("Hi there! 🦉")
            assertEquals(null, store.activeChildId())
        }
    }
}
