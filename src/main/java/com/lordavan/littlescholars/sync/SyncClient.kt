package com.lordavan.littlescholars.sync

import android.content.Context
import com.lordavan.littlescholars.auth.AuthClient
import com.lordavan.littlescholars.auth.SecureTokenStore
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.net.Http
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Offline-first progress sync. Every event is journaled locally first, then
 * best-effort flushed to POST /api/v2/sync.
 */
object SyncClient {
    private val linkLock = Mutex()
    private val BASE: String get() = System.getProperty("littlescholars.sync.url", "https://api.sync-host.example")

    /**
     * Full signed-in sync cycle: link unlinked local children first, then
     * flush the journal. Returns a failed outcome when signed out.
     */
    suspend fun runFullSync(ctx: Context, store: Store): SyncOutcome {
        if (!SecureTokenStore.isSignedIn(ctx)) return SyncOutcome(false, "not signed in")
        // Linking runs first so that the legacy_import events it journals, keyed by server ids, go
        // out in this same flush.
        linkUnsyncedChildren(ctx, store)
        return flush(ctx, store)
    }

    /**
     * Link each local child (`synced=false`) to the server (POST
     * /api/v2/children): persist the canonical server id in place, then submit
     * its legacy progress via a `legacy_import` journal event (only when
     * it has completed topics).
     */
    suspend fun linkUnsyncedChildren(ctx: Context, store: Store) = linkLock.withLock {
        // One linker at a time, and a started link is not cancelled, so no child is created twice.
        for (child in store.children().filter { !it.synced }) withContext(NonCancellable) {
            val localId = child.id
            val body = JSONObject()
                .put("name", child.name)
                .put("avatar", child.avatar)
                .put("grade", child.grade)
            val serverId = try {
                AuthClient.authorized(
                    ctx,
                    { token -> Http.postJson("$BASE/api/v2/children", body, mapOf("Authorization" to "Bearer $token")) },
                    { resp -> if (resp.code in 200..299) JSONObject(resp.body).optJSONObject("child")?.optString("id") else null },
                    onUnauthorized = { null },
                )
            } catch (e: Exception) {
                // Network or parse errors, like a signed-out reply or a non-2xx code, leave this
                // child's local record untouched so a later run can try again.
                null
            }
            // A blank id counts as a failure, so the child is not relinked.
            if (!serverId.isNullOrBlank()) {
                store.relinkChild(localId, serverId)
                // This read must follow relinkChild, because local progress is now filed under the
                // server id rather than localId.
                val completed = store.completedTopicIdsForChild(serverId)
                if (completed.isNotEmpty()) {
                    val payload = JSONObject().put("v1", JSONObject().put("completed", JSONArray(completed)))
                    store.appendJournal(UUID.randomUUID().toString(), serverId, "legacy_import", payload, System.currentTimeMillis())
                }
            }
        }
    }

    /** Flush pending journal events. accepted ∪ duplicates → markSynced. */
    suspend fun flush(ctx: Context, store: Store): SyncOutcome {
        // Sent even with nothing pending: the reply carries the server's state to apply.
        val pending = store.unsyncedJournal()
        val deviceId = SecureTokenStore.deviceId(ctx)
        val events = JSONArray()
        for (ev in pending) {
            events.put(
                JSONObject()
                    .put("eventId", ev.eventId)
                    .put("childId", ev.childId)
                    .put("kind", ev.kind)
                    .put("payload", JSONObject(ev.payloadJson))
                    .put("clientTs", isoUtc(ev.clientTs)),
            )
        }
        val body = JSONObject().put("deviceId", deviceId).put("events", events)
        return try {
            AuthClient.authorized(
                ctx,
                { token -> Http.postJson("$BASE/api/v2/sync", body, mapOf("Authorization" to "Bearer $token")) },
                { resp ->
                    if (resp.code in 200..299) {
                        val json = JSONObject(resp.body)
                        // A set, so an id listed as both accepted and duplicate is marked once.
                        // Events in neither list stay pending and are resent on the next flush.
                        val done = HashSet<String>()
                        json.optJSONArray("accepted")?.let { arr -> for (i in 0 until arr.length()) done.add(arr.optString(i)) }
                        json.optJSONArray("duplicates")?.let { arr -> for (i in 0 until arr.length()) done.add(arr.optString(i)) }
                        if (done.isNotEmpty()) store.markJournalSynced(done)
                        // Server state is applied even when no event ids came back.
                        applyServerState(store, json.optJSONObject("state"))
                        SyncOutcome(ok = true)
                    } else {
                        // On a non-2xx reply nothing is marked, so every pending event is retried
                        // later.
                        SyncOutcome(ok = false, detail = "sync failed (${resp.code})")
                    }
                },
                onUnauthorized = { SyncOutcome(ok = false, detail = "signed out") },
            )
        } catch (e: Exception) {
            // The journal stays in place on failure.
            SyncOutcome(ok = false, detail = "Couldn't reach the server.")
        }
    }

    /** Apply the server-derived view: { children: [{ id, bestByTopic: {topicId: {stars,pct}} }] }. */
    private fun applyServerState(store: Store, state: JSONObject?) {
        val children = state?.optJSONArray("children") ?: return
        val now = System.currentTimeMillis()
        for (i in 0 until children.length()) {
            val child = children.optJSONObject(i) ?: continue
            val childId = child.optString("id")
            // Entries without an id are skipped, not saved under an empty child.
            if (childId.isBlank()) continue
            val best = child.optJSONObject("bestByTopic") ?: continue
            for (topicId in best.keys()) {
                val agg = best.optJSONObject(topicId) ?: continue
                // Missing stars or pct are saved as 0. All rows in one response share the same
                // timestamp.
                store.saveTopicResultForChild(childId, topicId, agg.optInt("stars", 0), agg.optInt("pct", 0), now)
            }
        }
    }

    /** Journal a finished attempt; the event id doubles as the payload's "id". */
    fun enqueueAttempt(
        store: Store,
        childId: String,
        topicId: String,
        courseId: String,
        grade: String,
        tier: Int,
        attemptNo: Int,
        seedUnsigned: Long,
        drawn: Int,
        firstTry: Int,
        startedAtMs: Long,
        finishedAtMs: Long,
        perActivity: Map<Int, Boolean> = emptyMap(),
    ) {
        // The same id keys the journal row and travels as eventId, which is what accepted and
        // duplicates refer back to.
        val eventId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("id", eventId)
            .put("topicId", topicId)
            .put("courseId", courseId)
            .put("grade", grade)
            .put("tier", tier)
            .put("attemptNo", attemptNo)
            .put("seed", seedUnsigned)
            .put("drawn", drawn)
            .put("firstTry", firstTry)
            .put("startedAt", isoUtc(startedAtMs))
            .put("finishedAt", isoUtc(finishedAtMs))
        if (perActivity.isNotEmpty()) {
            val map = JSONObject()
            // JSON object keys must be strings, so activity 3 becomes "3".
            perActivity.forEach { (k, v) -> map.put(k.toString(), v) }
            payload.put("perActivity", map)
        }
        // The journal timestamp is the finish time, not the enqueue time.
        store.appendJournal(eventId, childId, "attempt", payload, finishedAtMs)
    }

    /** ISO-8601 UTC timestamp (e.g. 2024-05-01T09:30:00.000Z) for epoch millis [ms]. */
    private fun isoUtc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    /** Journal a settings patch for a child. */
    fun enqueueSettings(store: Store, childId: String, patch: JSONObject, now: Long = System.currentTimeMillis()) {
        store.appendJournal(UUID.randomUUID().toString(), childId, "settings", patch, now)
    }

    /** Journal a course enrolment for a child. */
    fun enqueueEnrol(store: Store, childId: String, courseId: String, now: Long = System.currentTimeMillis()) {
        store.appendJournal(UUID.randomUUID().toString(), childId, "enrol", JSONObject().put("courseId", courseId), now)
    }
}
