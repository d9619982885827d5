package com.lordavan.littlescholars.engine

/**
 * Adaptive difficulty across plays.
 *
 * Keeps the last 2 scores per `(childId, courseId, tier)` and asks
 * [LessonEngine.suggestTier] for a suggestion based on them.
 *
 * The memory is in-process only and resets on app restart.
 */
object AdaptiveTierMemory {

    // key: "childId|courseId|tier" → oldest-first list (max 2)
    private val recent = HashMap<String, MutableList<Int>>()

    fun record(
        childId: String, courseId: String, tier: Int,
        scorePct: Int, availableTiers: List<Int> = listOf(1, 2, 3),
    ): TierSuggestion {
        // Tier is part of the key, so each tier keeps its own score history.
        val key = "$childId|$courseId|$tier"
        val hist = recent.getOrPut(key) { mutableListOf() }
        hist.add(scorePct)
        // Keeps the latest two scores. For example, 40, 70, 90 leaves [70, 90].
        while (hist.size > 2) hist.removeAt(0)
        return LessonEngine.suggestTier(hist, tier, availableTiers)
    }
}
