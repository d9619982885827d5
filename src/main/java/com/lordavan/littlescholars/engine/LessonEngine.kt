package com.lordavan.littlescholars.engine

import com.lordavan.littlescholars.content.Activity
import com.lordavan.littlescholars.content.Topic
import com.lordavan.littlescholars.content.typeName

object LessonEngine {
    /**
     * Each first-try answer earns 10 before the tier multiplier; FINISH_BONUS is added after
     * multiplying, so it does not scale with tier.
     */
    const val POINTS_PER_CORRECT = 10
    const val FINISH_BONUS = 20
    /**
     * Must stay in descending order, because starsFor returns on the first threshold reached.
     */
    val STAR_THRESHOLDS = intArrayOf(90, 70, 40) // ≥90→3, ≥70→2, ≥40→1

    /**
     * A tier missing from this map is scored at 1.5 in scoreAttempt, the same as tier 2.
     */
    private val TIER_MULTIPLIER = mapOf(1 to 1.0, 2 to 1.5, 3 to 2.0)

    /** Questions per lesson, by grade. */
    fun questionsForGrade(grade: String): Int = when (grade) {
        "pg", "kg" -> 6
        "g4" -> 10
        "g5" -> 10
        else -> 8
    }

    fun bandForGrade(grade: String): Band = when (grade) {
        "pg", "kg" -> Band.A
        "g4", "g5" -> Band.C
        else -> Band.B
    }

    /** Only tiers 1 and 3 are taken as declared; anything else counts as tier 2. */
    private fun tierOf(a: Activity): Int = if (a.tier == 1 || a.tier == 3) a.tier!! else 2

    /** attemptSeed = hash(childId|topicId|tier|attemptNo) — different attemptNo ⇒ different questions & order. */
    fun attemptSeed(childId: String, topicId: String, tier: Int, attemptNo: Int): Int =
        Rng.hashSeed("$childId|$topicId|$tier|$attemptNo")

    /**
     * This uses tierOf, so a null or unexpected tier lands in the tier 2 list.
     */
    private fun eligibleIndexesAt(pool: List<Activity>, t: Int): List<Int> =
        pool.indices.filter { tierOf(pool[it]) == t }

    /**
     * Pool indices eligible for an attempt at [tier]: the tier's own questions first,
     * then its neighbour (tier 2 for tiers 1 and 3, tier 1 for tier 2).
     */
    fun eligibleIndexes(pool: List<Activity>, tier: Int): List<Int> {
        val t1 = eligibleIndexesAt(pool, 1)
        val t2 = eligibleIndexesAt(pool, 2)
        val t3 = eligibleIndexesAt(pool, 3)
        return when (tier) {
            // The order does not favour any question in the weighted draw, but it decides which
            // unseen questions the top-up step swaps in first: the tier's own come first.
            3 -> t3 + t2
            1 -> t1 + t2
            else -> t2 + t1
        }
    }

    /** Tiers this pool can actually support. */
    fun availableTiers(pool: List<Activity>): List<Int> {
        val out = ArrayList<Int>()
        for (t in 1..3) {
            // Tier 2 is always offered, since any unrecognised tier is counted as tier 2.
            if (t == 2 || pool.any { tierOf(it) == t }) out.add(t)
        }
        return if (out.isEmpty()) listOf(2) else out
    }

    /**
     * ROTATION RULE: weighted draw without replacement — unseen (+2) and previously
     * wrong (+3) questions surface first; already-mastered ones recede.
     */
    private data class Weighted(val value: Int, val weight: Double)

    private fun weightedTake(idxs: List<Int>, weights: List<Double>, n: Int, r: Rng.Instance): List<Int> {
        val items = idxs.mapIndexed { i, v -> Weighted(v, weights[i]) }.toMutableList()
        val out = ArrayList<Int>()
        /**
         * Stops early when the pool runs out, so the result may hold fewer than n.
         */
        while (out.size < n && items.isNotEmpty()) {
            val total = items.sumOf { it.weight }
            var pick = r.next() * total
            var i = 0
            // This walks the cumulative weights. The size-1 bound sends any rounding leftover to
            // the last item. Example: weights [1,3,2], next()=0.5, pick=3; 3>1 leaves 2, 2≤3, so
            // the second item is chosen.
            while (i < items.size - 1 && pick > items[i].weight) {
                pick -= items[i].weight; i++
            }
            out.add(items[i].value)
            // Removal keeps any index from being drawn twice.
            items.removeAt(i)
        }
        return out
    }

    private fun shuffleOptions(a: Activity, r: Rng.Instance): Activity {
        if (a !is Activity.Mcq) return a
        if (a.optionsFixed || a.options.size < 2) return a
        val order = r.shuffle(a.options.indices.toList())
        // optionsUr is index-parallel to options — permute identically when present.
        val shuffledUr = a.optionsUr?.takeIf { it.size == a.options.size }?.let { ur -> order.map { ur[it] } }
            ?: a.optionsUr
        return a.copy(
            options = order.map { a.options[it] },
            answer = order.indexOf(a.answer), // correctness must survive the shuffle
            optionsUr = shuffledUr,
        )
    }

    private fun deClump(qs: List<DrawnQuestion>): List<DrawnQuestion> {
        val arr = qs.toMutableList()
        for (i in 1 until arr.size) {
            if (typeName(arr[i].activity) != typeName(arr[i - 1].activity)) continue
            // swap with first later question of adjacent different type without creating a new clump
            for (j in i + 1 until arr.size) {
                // arr[i] moves to j, so its new right-hand neighbour must not match it. If no
                // candidate exists, the clump stays.
                if (typeName(arr[j].activity) != typeName(arr[i - 1].activity) &&
                    !(j + 1 < arr.size && typeName(arr[j + 1].activity) == typeName(arr[i].activity))
                ) {
                    val tmp = arr[i]; arr[i] = arr[j]; arr[j] = tmp
                    break
                }
            }
        }
        return arr
    }

    /** Draw a fresh lesson from the topic's pool at the given adaptive tier. */
    fun drawLesson(
        topic: Topic,
        tier: Int,
        childId: String,
        attemptNo: Int,
        history: Map<Int, ActivityStat> = emptyMap(),
        count: Int? = null,
    ): DrawResult {
        val pool = topic.activities
        val n = count ?: questionsForGrade(topic.grade)
        val seed = attemptSeed(childId, topic.id, tier, attemptNo)
        val r = Rng.of(seed)
        // The child only ever sees questions she could get at this tier.
        val idxs = eligibleIndexes(pool, tier)

        // Weight by memory: unseen +2 (go first, teach), previously wrong +3 (revisit).
        val weights = idxs.map { i ->
            val st = history[i]
            // Seen and never wrong gives 1, unseen gives 3, seen with a wrong answer gives 4.
            1.0 + (if (st != null && st.wrong > 0) 3.0 else 0.0) + (if (st == null || st.seen == 0) 2.0 else 0.0)
        }
        var chosen = weightedTake(idxs, weights, minOf(n, idxs.size), r)

        // Make sure at least 2 never-seen questions are in the draw, swapping out
        // the lowest-weighted seen ones.
        val unseenSet = idxs.filter { i -> history[i]?.let { it.seen == 0 } ?: true }
        val unseenChosen = chosen.filter { unseenSet.contains(it) }
        // Lessons of two or fewer questions skip the top-up.
        if (unseenChosen.size < 2 && unseenSet.size > unseenChosen.size && chosen.size > 2) {
            val need = 2 - unseenChosen.size
            val toSwapIn = unseenSet.filter { !chosen.contains(it) }.take(need)
            // sortedBy is stable, so equal weights are swapped out in draw order.
            val swapOut = chosen.filter { !unseenSet.contains(it) }.sortedBy { i -> weights[idxs.indexOf(i)] }
            val sel = chosen.toMutableList()
            toSwapIn.forEachIndexed { k, u ->
                val out = swapOut.getOrNull(k) ?: return@forEachIndexed
                val at = sel.indexOf(out)
                if (at >= 0) sel[at] = u
            }
            chosen = sel
        }

        var questions = chosen.map { DrawnQuestion(pool[it], it) }
        // Every step here consumes r in turn. Reordering the steps changes the lesson that a given
        // seed rebuilds.
        questions = r.shuffle(questions) // shuffle order
        questions = deClump(questions)   // split same-type clumps
        questions = questions.map { q -> DrawnQuestion(shuffleOptions(q.activity, r), q.idx) } // vary answer position
        return DrawResult(questions, seed, tier, attemptNo)
    }

    /** stars from score % */
    fun starsFor(scorePct: Int): Int = when {
        scorePct >= STAR_THRESHOLDS[0] -> 3
        scorePct >= STAR_THRESHOLDS[1] -> 2
        scorePct >= STAR_THRESHOLDS[2] -> 1
        else -> 0
    }

    /**
     * Score a finished attempt.
     * points = firstTry × 10 × tierMultiplier + 20, scaled 50% if already played once
     * today, 25% if more.
     * mastered = scorePct ≥ 90 AND (grade pg/kg OR tier ≥ 2) — above kg, tier 1 never
     * masters.
     */
    fun scoreAttempt(drawn: Int, firstTry: Int, tier: Int, grade: String, playsToday: Int = 0): AttemptScore {
        // Example: 7 of 8 is 87.5, which rounds to 88 (2 stars). No questions scores 0.
        val pct = if (drawn > 0) Math.round(firstTry * 100.0 / drawn).toInt() else 0
        val stars = starsFor(pct)
        val earlyScale = when (playsToday) {
            0 -> 1.0
            1 -> 0.5
            else -> 0.25
        }
        val tierMul = TIER_MULTIPLIER[tier] ?: 1.5
        // Example: 8 first-try at tier 3 gives 8×10×2+20=180, or 90 on the second play today.
        val base = firstTry * POINTS_PER_CORRECT * tierMul + FINISH_BONUS
        val points = Math.round(base * earlyScale).toInt()
        val coveredGrade = grade == "pg" || grade == "kg" || tier >= 2
        val mastered = pct >= 90 && coveredGrade
        return AttemptScore(pct, stars, points, mastered)
    }

    /** ADAPTIVE TIER: raise after 2 scores ≥90 in a row, back off one step after a <50% score. */
    fun suggestTier(recentPct: List<Int>, current: Int, available: List<Int>): TierSuggestion {
        val last2 = recentPct.takeLast(2)
        // The raise is checked first. It is skipped when the next tier is not available.
        if (last2.size == 2 && last2.all { it >= 90 } && current < 3 && available.contains(current + 1))
            return TierSuggestion.Change(current + 1, up = true)
        val last = recentPct.lastOrNull()
        if (last != null && last < 50 && current > 1 && available.contains(current - 1))
            return TierSuggestion.Change(current - 1, up = false)
        return TierSuggestion.None
    }
}
