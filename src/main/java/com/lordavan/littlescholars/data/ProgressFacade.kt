package com.lordavan.littlescholars.data

import com.lordavan.littlescholars.engine.ActivityStat
import com.lordavan.littlescholars.sync.SyncClient

/**
 * Child-aware progress read/write.
 *
 * Wraps [Store] so callers don't keep branching on "do we have a
 * child?" Each call is routed to the per-child store methods when a child
 * is set, else to the device-wide ones.
 */
class ProgressFacade(private val store: Store, private val childId: String?) {
    /** Best stars for one topic. Per-child when a child is active, else per-device. */
    fun topicStars(topicId: String): Int =
        if (childId != null) store.topicStarsForChild(childId, topicId) else store.topicStars(topicId)

    /** Sum of best-stars across all topics. */
    fun totalStars(): Int =
        if (childId != null) store.totalStarsForChild(childId) else store.totalStars()

    /** Number of completed topics. */
    fun completedTopics(): Int =
        if (childId != null) store.completedTopicsForChild(childId) else store.completedTopics()

    /** Next attempt number: plays of this topic so far plus one. */
    fun nextAttemptNo(topicId: String): Int {
        // With no plays yet n is 0, so the first attempt is numbered 1.
        val n = if (childId != null) store.playsForChildTopic(childId, topicId) else store.playsForTopic(topicId)
        return n + 1
    }

    /** Active child id, or "anon" when no child is set. */
    val effectiveChildId: String get() = childId ?: "anon"

    /**
     * Per-(topic, activity) wrong/seen history. Without a child this is an
     * empty map.
     */
    fun activityHistory(topicId: String): Map<Int, ActivityStat> =
        if (childId != null) store.activityHistoryFor(childId, topicId) else emptyMap()

    /**
     * Record a completed topic run. With a child, saves the per-child result,
     * bumps per-activity stats and queues the attempt for sync; without one,
     * saves the device-wide result only.
     */
    fun recordAttempt(
        topicId: String,
        courseId: String,
        grade: String,
        tier: Int,
        attemptNo: Int,
        seedUnsigned: Long,
        drawn: Int,
        firstTry: Int,
        stars: Int,
        scorePct: Int,
        startedAtMs: Long,
        finishedAtMs: Long,
        perActivity: Map<Int, Boolean>,    // activityIdx → firstTryCorrect
    ) {
        // Only the per-child path keeps activity stats, so activityHistory stays empty for
        // anonymous runs.
        if (childId != null) {
            store.saveTopicResultForChild(childId, topicId, stars, scorePct, finishedAtMs)
            for ((actIdx, firstTryCorrect) in perActivity) {
                // Passes wrong = true exactly when the first try was not correct.
                store.bumpActivityStat(childId, topicId, actIdx, !firstTryCorrect)
            }
            // Runs after the local writes, so those are already made if enqueueing throws.
            SyncClient.enqueueAttempt(store, childId, topicId, courseId, grade, tier, attemptNo,
                seedUnsigned, drawn, firstTry, startedAtMs, finishedAtMs, perActivity)
        } else {
            // The device-wide save takes no perActivity, tier, seed or attempt data.
            store.saveTopicResult(topicId, stars, scorePct, finishedAtMs)
        }
    }
}
