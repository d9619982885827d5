/*
 * Checks LessonEngine's pure rules: drawing a lesson from a topic's tiered activities, turning an
 * attempt into percent, stars and points, and suggesting tier changes. It also checks
 * AdaptiveTierMemory, which keeps recent scores per child, course and tier and feeds them to
 * suggestTier. Draws are seeded from the child and the attempt number, so the same inputs rebuild
 * the same lesson and whole results can be compared.
 */
package com.lordavan.littlescholars.engine

import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.content.Topic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LessonEngineTest {
    /**
     * The correct option index cycles through 0 to 3 as i grows.
     */
    private fun mcq(i: Int, tier: Int?) = Activity.Mcq("q$i", listOf("a$i", "b$i", "c$i", "d$i"), i % 4, "h", tier = tier)
    private fun tf(i: Int, tier: Int?) = Activity.TrueFalse("t$i", i % 2 == 0, "h", tier = tier)
    /** Indices 0-3 tier 1, 4-9 untagged (tier 2), 10-11 tier 3. */
    private val topic = Topic("t", "g1", "math", "T", null, "n", null,
        (0..3).map { mcq(it, 1) } + (4..9).map { if (it % 2 == 0) mcq(it, null) else tf(it, null) } + (10..11).map { mcq(it, 3) })

    @Test
    fun drawTakesTheTiersPoolSeededPerAttemptAndKeepsAnswers() {
        // A tier 3 draw for child "kid", attempt 1.
        val d = LessonEngine.drawLesson(topic, 3, "kid", 1)
        assertEquals(8, d.questions.size) // g1 draws 8; tier 3 + its neighbour tier 2 offer exactly 8
        // The pool is indices 4 to 11, tier 2 plus tier 3; tier 1 is left out.
        assertEquals((4..11).toSet(), d.questions.map { it.idx }.toSet())
        assertEquals(d, LessonEngine.drawLesson(topic, 3, "kid", 1)) // same attempt rebuilds the same lesson
        // A different attempt number gives a different seed.
        assertNotEquals(d.seed, LessonEngine.drawLesson(topic, 3, "kid", 2).seed)
        // Tier 1 never sees tier 3; option shuffles keep the right answer.
        val d1 = LessonEngine.drawLesson(topic, 1, "kid", 3, count = 10)
        // The tier 1 pool is indices 0 to 9, so 10 and 11 never appear.
        assertTrue(d1.questions.all { it.idx < 10 })
        d1.questions.filter { it.activity is Activity.Mcq }.forEach { q ->
            val was = topic.activities[q.idx] as Activity.Mcq; val now = q.activity as Activity.Mcq
            assertEquals(was.options[was.answer], now.options[now.answer])
        }
        // With all but two questions seen, the top-up still brings both unseen ones in.
        val seen = (0..9).filter { it != 5 && it != 8 }.associateWith { ActivityStat(0, 1) }
        // Five attempt numbers give five seeds, and every one of those draws must include both
        // unseen indices.
        repeat(5) { n ->
            val idx = LessonEngine.drawLesson(topic, 2, "kid", n, seen, count = 3).questions.map { it.idx }
            assertTrue(idx.toString(), 5 in idx && 8 in idx)
        }
        // Four tier 1 activities still list tiers 1 and 2, while the untagged and tier 3 rest list
        // 2 and 3.
        assertEquals(listOf(1, 2), LessonEngine.availableTiers(topic.activities.take(4)))
        assertEquals(listOf(2, 3), LessonEngine.availableTiers(topic.activities.drop(4)))
    }

    @Test
    fun scoresStarsAndPoints() {
        // The thresholds are 90 for three stars, 70 for two and 40 for one; below 40 gives none.
        assertEquals(listOf(3, 2, 2, 1, 1, 0), listOf(90, 89, 70, 69, 40, 39).map { LessonEngine.starsFor(it) })
        // 7 of 8 is 87.5%, reported as 88, which gives 2 stars and 125 points at tier 2.
        assertEquals(AttemptScore(88, 2, 125, false), LessonEngine.scoreAttempt(8, 7, 2, "g1"))
        assertEquals(AttemptScore(100, 3, 180, true), LessonEngine.scoreAttempt(8, 8, 3, "g1"))
        assertEquals(false, LessonEngine.scoreAttempt(8, 8, 1, "g1").mastered) // tier 1 masters only in pg/kg
        assertEquals(true, LessonEngine.scoreAttempt(6, 6, 1, "kg").mastered)
        // The fifth argument halves the points each step: 70, 35, then 17.5 reported as 18.
        assertEquals(listOf(70, 35, 18), (0..2).map { LessonEngine.scoreAttempt(6, 5, 1, "kg", it).points })
        // Zero questions give 0% and 0 stars, yet still 20 points.
        assertEquals(AttemptScore(0, 0, 20, false), LessonEngine.scoreAttempt(0, 0, 2, "g1"))
    }

    @Test
    fun suggestsTierChanges() {
        val all = listOf(1, 2, 3)
        // Two scores of 90 or more at tier 2 suggest moving up to 3, but only when tier 3 is
        // available.
        assertEquals(TierSuggestion.Change(3, up = true), LessonEngine.suggestTier(listOf(90, 95), 2, all))
        assertEquals(TierSuggestion.None, LessonEngine.suggestTier(listOf(90, 95), 2, listOf(1, 2)))
        assertEquals(TierSuggestion.None, LessonEngine.suggestTier(listOf(95), 2, all))
        // Dropping to 40 after 95 suggests moving down to tier 1.
        assertEquals(TierSuggestion.Change(1, up = false), LessonEngine.suggestTier(listOf(95, 40), 2, all))
        // At tier 1 there is nothing lower, so no change is suggested.
        assertEquals(TierSuggestion.None, LessonEngine.suggestTier(listOf(40), 1, all))
        // The memory keeps the last two scores per child, course and tier.
        val rec = { c: String, t: Int, p: Int -> AdaptiveTierMemory.record(c, "g1_math", t, p) }
        assertEquals(TierSuggestion.None, rec("m1", 2, 95))
        assertEquals(TierSuggestion.None, rec("m2", 2, 95)) // another child
        assertEquals(TierSuggestion.None, rec("m1", 1, 95)) // another tier
        // m1 at tier 2 now holds 95 and 100.
        assertEquals(TierSuggestion.Change(3, up = true), rec("m1", 2, 100))
        assertEquals(TierSuggestion.None, rec("m1", 2, 60))
        // The last two scores are now 60 and 30.
        assertEquals(TierSuggestion.Change(1, up = false), rec("m1", 2, 30))
    }
}
