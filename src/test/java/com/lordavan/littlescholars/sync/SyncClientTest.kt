/*
 * Exercises SyncClient, and Store's child relinking, against the shared backend. The first test
 * follows the full order: register and log in, link a child created offline so its rows move to
 * the server id and its old progress is journalled, flush a journal that includes an event the
 * server already has, and finally show that a signed-out sync sends nothing. The second test
 * checks relinkChild on the Store alone, with no network.
 */
package com.lordavan.littlescholars.sync

import com.lordavan.littlescholars.auth.AuthClient
import com.lordavan.littlescholars.auth.SecureTokenStore
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.net.Http
import com.lordavan.littlescholars.stubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncClientTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Store(ctx)

    /**
     * A minimal attempt payload; stars are worked out from drawn and firstTry, so 8 drawn with 7
     * right on the first try is 88%.
     */
    private fun attempt(drawn: Int, firstTry: Int) =
        JSONObject().put("topicId", "g1_math_1").put("drawn", drawn).put("firstTry", firstTry)

    @Test
    fun linksChildrenThenFlushMarksAcceptedAndDuplicatesAndAppliesServerState() = runBlocking {
        stubServer.baseUrl
        val email = "sync${System.nanoTime()}@example.com"
        AuthClient.register(email, "secret123", "Parent")
        AuthClient.login(ctx, email, "secret123")
        // A child made offline, with progress: linking gives it its server id and journals its progress.
        store.upsertChild("local", "Ali", "fox", "g1", 2, false, false, 1L)
        // One star of progress recorded under the local id before linking.
        store.saveTopicResultForChild("local", "g1_math_2", 1, 50, 1L)
        SyncClient.linkUnsyncedChildren(ctx, store)
        val child = store.children().single()
        assertTrue(child.synced && child.id != "local")
        assertEquals(1, store.topicStarsForChild(child.id, "g1_math_2"))
        // Linking journals the existing progress as a single legacy_import event under the new id.
        assertEquals(listOf(child.id to "legacy_import"), store.unsyncedJournal().map { it.childId to it.kind })

        // Event "e1" already reached the server (its reply was lost); "e2" is new.
        val sent = JSONObject().put("deviceId", "d").put("events", JSONArray().put(
            JSONObject().put("eventId", "e1").put("childId", child.id).put("kind", "attempt").put("payload", attempt(10, 5))))
        val auth = mapOf("Authorization" to "Bearer ${SecureTokenStore.accessToken(ctx)}")
        assertEquals(200, Http.postJson("${stubServer.baseUrl}/api/v2/sync", sent, auth).code)
        // e1 is also appended locally as unsynced, so flush sends it again and the server reports
        // it as a duplicate.
        store.appendJournal("e1", child.id, "attempt", attempt(10, 5), 2L)
        store.appendJournal("e2", child.id, "attempt", attempt(8, 7), 3L)

        assertTrue(SyncClient.flush(ctx, store).ok)
        // Accepted and duplicate events are both marked; the server's best (88% -> 2 stars) is applied.
        assertEquals(emptyList<Any>(), store.unsyncedJournal())
        // e1's 5 of 10 is 50%, which gives 1 star, so the best on g1_math_1 comes from e2.
        assertEquals(2, store.topicStarsForChild(child.id, "g1_math_1"))

        // Signed out, nothing is sent and new events stay pending.
        AuthClient.logout(ctx)
        store.appendJournal("e3", child.id, "attempt", attempt(8, 8), 4L)
        // runFullSync reports not ok once signed out.
        assertEquals(false, SyncClient.runFullSync(ctx, store).ok)
        assertEquals(listOf("e3"), store.unsyncedJournal().map { it.eventId })
    }

    @Test
    fun relinkChildMovesEveryRowAndTheActiveChildToTheServerId() {
        store.upsertChild("local", "Ali", "fox", "g1", 2, false, false, 1L)
        // A second unsynced child, to show that relinking touches only the child named.
        store.upsertChild("other", "Sara", "cat", "g2", 2, false, false, 2L)
        store.saveTopicResultForChild("local", "t1", 3, 100, 1L)
        store.bumpActivityStat("local", "t1", 0, true)
        store.appendJournal("e1", "local", "attempt", JSONObject(), 1L)
        store.setActiveChildId("local")

        store.relinkChild("local", "srv")
        // The relinked child is marked synced, while the other is left unsynced.
        assertEquals(listOf("srv" to true, "other" to false), store.children().map { it.id to it.synced })
        // Rows are moved, not copied: nothing is left under the local id.
        assertEquals(3 to 0, store.topicStarsForChild("srv", "t1") to store.topicStarsForChild("local", "t1"))
        assertEquals(setOf(0), store.activityHistoryFor("srv", "t1").keys)
        assertEquals("srv", store.unsyncedJournal().single().childId)
        assertEquals("srv", store.activeChildId())
        // The same id only marks the child synced.
        store.relinkChild("other", "other")
        assertTrue(store.childById("other")!!.synced)
    }
}
