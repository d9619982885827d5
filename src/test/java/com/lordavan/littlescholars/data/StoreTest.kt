/*
 * Checks Store, the local progress database, and ProgressFacade, which routes progress either to
 * per-child tables plus a sync journal or, when there is no child, to device-wide tables. A Store
 * is opened on the Robolectric application for each test and closed after it.
 */
package com.lordavan.littlescholars.data

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Store(RuntimeEnvironment.getApplication())

    @After fun close() = store.close()

    @Test
    fun progressKeepsTheBestPerDeviceAndPerChild() {
        store.saveTopicResult("a", 3, 95, 1)
        store.saveTopicResult("a", 1, 50, 2)
        store.saveTopicResult("b", 0, 20, 3)
        // a keeps its best of 3 stars over the later 1 and counts two plays. The total is 3 + 0,
        // and b with 0 stars does not count as completed.
        assertEquals(listOf(3, 2, 3, 1), listOf(store.topicStars("a"), store.playsForTopic("a"), store.totalStars(), store.completedTopics()))
        store.saveTopicResultForChild("k", "a", 1, 45, 4)
        store.saveTopicResultForChild("k", "a", 2, 70, 5)
        store.saveTopicResultForChild("k2", "c", 3, 99, 5)
        // Child k's best on a is 2 from two plays and its total is 2; k2's 3 stars on c are not
        // counted for k.
        assertEquals(listOf(2, 2, 2, 1), listOf(store.topicStarsForChild("k", "a"), store.playsForChildTopic("k", "a"),
            store.totalStarsForChild("k"), store.completedTopicsForChild("k")))
        assertEquals(3, store.totalStars()) // the device-wide table is untouched
    }

    @Test
    fun facadeRoutesAttemptsByChild() {
        val kid = ProgressFacade(store, "k")
        assertEquals(1, kid.nextAttemptNo("t"))
        // The last argument maps an activity index to whether it was right; the second attempt
        // also records index 4 as wrong.
        kid.recordAttempt("t", "g1_math", "g1", 2, 1, 7L, 2, 1, 1, 50, 0, 10, mapOf(3 to true, 4 to false))
        kid.recordAttempt("t", "g1_math", "g1", 2, 2, 8L, 1, 0, 0, 0, 11, 20, mapOf(4 to false))
        // Two attempts are recorded, so the next attempt number is 3.
        assertEquals(3, kid.nextAttemptNo("t"))
        // Index 3, right once, gives ActivityStat(0, 1); index 4, wrong twice, gives
        // ActivityStat(2, 2).
        assertEquals(mapOf(3 to com.lordavan.littlescholars.engine.ActivityStat(0, 1),
            4 to com.lordavan.littlescholars.engine.ActivityStat(2, 2)), kid.activityHistory("t"))
        val events = store.unsyncedJournal()
        assertEquals(listOf("k", "k"), events.map { it.childId })
        assertEquals("g1_math", JSONObject(events[0].payloadJson).getString("courseId"))
        // The child's attempts leave the device-wide stars for t at 0.
        assertEquals(0, store.topicStars("t"))
        // Without a child: the device-wide tables, no journal and no history.
        val anon = ProgressFacade(store, null)
        anon.recordAttempt("t", "g1_math", "g1", 2, 1, 7L, 2, 2, 3, 100, 0, 10, mapOf(3 to true))
        // The anonymous 3 stars go to the device-wide table. The child's stars stay as they were,
        // and the journal still holds two events because anon appends none.
        assertEquals(listOf(3, 1, 2), listOf(anon.topicStars("t"), kid.topicStars("t"), store.unsyncedJournal().size))
        assertTrue(anon.activityHistory("t").isEmpty())
        store.markJournalSynced(events.map { it.eventId })
        assertTrue(store.unsyncedJournal().isEmpty())
    }

    @Test
    fun streakAndBadges() {
        // Days are plain numbers. A repeat of the same day keeps 1, consecutive days climb to 2
        // and 3, and the gap from 12 to 14 resets the streak to 1.
        assertEquals(listOf(1, 1, 2, 3, 1), listOf(10L, 10L, 11L, 12L, 14L).map { store.bumpStreak(it) })
        assertEquals(1, store.streak())
        store.awardBadge("first_lesson", 1); store.awardBadge("first_lesson", 2); store.awardBadge("perfect", 3)
        // Awarding the same badge twice keeps a single entry.
        assertEquals(setOf("first_lesson", "perfect"), store.badges())
    }
}
