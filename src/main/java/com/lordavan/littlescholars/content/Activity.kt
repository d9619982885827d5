package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * Schema — 6 activity formats. Every activity carries a [hint].
 *
 * Each text segment has an OPTIONAL Urdu twin: [promptUr] / [hintUr] for any activity, and the
 * answer-bearing fields (options / pairs / items) have a matching `*Ur` list parallel to the English
 * one. When a field is null the English is used. The `*L()` accessors pick the right one for the
 * active [Lang].
 */
sealed class Activity {
    /**
     * The English prompt is non-null because every Urdu fallback ends here.
     */
    abstract val prompt: String
    /**
     * The hint is required on every format, since the Urdu hint may be absent.
     */
    abstract val hint: String
    /** Urdu question, or null to fall back to [prompt]. */
    abstract val promptUr: String?
    /** Urdu hint, or null to fall back to [hint]. */
    abstract val hintUr: String?
    /** Skill tag, or null if untagged. */
    abstract val skill: String?
    /** Tier, or null if untagged. */
    abstract val tier: Int?

    /** Pick the Urdu variant when present for [Lang.UR], else the English. */
    fun promptL(lang: Lang): String = pick(prompt, promptUr, lang)
    /**
     * This follows the same fallback rule as promptL.
     */
    fun hintL(lang: Lang): String = pick(hint, hintUr, lang)

    /** Counting activity: [emoji] is the counted item, [n] the target count and [max] the upper bound. */
    data class Count(override val prompt: String, val emoji: String, val n: Int, val max: Int,
                     override val hint: String, override val promptUr: String? = null,
                     override val hintUr: String? = null, override val tier: Int? = null,
                     override val skill: String? = null) : Activity()

    /** True/False statement (optionally with an emoji). */
    data class TrueFalse(override val prompt: String, val answer: Boolean, override val hint: String,
                         val emoji: String? = null, override val promptUr: String? = null,
                         override val hintUr: String? = null, override val tier: Int? = null,
                         override val skill: String? = null) : Activity()

    /** Multiple-choice. [options] are the displayed strings (which may be emoji); [optionsUr], when
     * present with the same size, replaces them for Urdu. */
    data class Mcq(override val prompt: String, val options: List<String>, val answer: Int,
                   override val hint: String, val emoji: String? = null,
                   val optionsAreEmoji: Boolean = false,
                   override val promptUr: String? = null, override val hintUr: String? = null,
                   val optionsUr: List<String>? = null,
                   override val tier: Int? = null, override val skill: String? = null,
                   val optionsFixed: Boolean = false) : Activity() {
        // The answer index is shared by both lists, so Urdu options are used only when the sizes
        // match. For example, 4 English options with 3 Urdu ones show the English 4, keeping the
        // answer in range.
        fun optionsL(lang: Lang): List<String> = if (lang == Lang.UR && optionsUr != null && optionsUr.size == options.size) optionsUr else options
    }

    /** Matching pairs [left to right]. Parallel [pairsUr] gives the Urdu rows for Urdu mode; when null
     * or of a different size, the English pairs are used. */
    data class Match(override val prompt: String, val pairs: List<Pair<String, String>>,
                     override val hint: String, override val promptUr: String? = null,
                     override val hintUr: String? = null,
                     val pairsUr: List<Pair<String, String>>? = null,
                     override val tier: Int? = null, override val skill: String? = null) : Activity() {
        fun pairsL(lang: Lang): List<Pair<String, String>> {
            // Any size mismatch returns the English rows, because Urdu rows must line up one to
            // one with the English pairs.
            if (lang != Lang.UR || pairsUr == null || pairsUr.size != pairs.size) return pairs
            return pairsUr
        }
    }

    /** Spell it out: type the [word]. Only the prompt/hint carry an Urdu twin. */
    data class Spell(override val prompt: String, val word: String, val emoji: String?, override val hint: String,
                     override val promptUr: String? = null, override val hintUr: String? = null,
                     override val tier: Int? = null, override val skill: String? = null) : Activity()

    /** Put in order: arrange [items] into [answer]. [itemsUr]/[answerUr], when present with the same
     * sizes, replace them for Urdu. */
    data class Order(override val prompt: String, val items: List<String>, val answer: List<String>,
                     override val hint: String, override val promptUr: String? = null,
                     override val hintUr: String? = null,
                     val itemsUr: List<String>? = null, val answerUr: List<String>? = null,
                     override val tier: Int? = null, override val skill: String? = null) : Activity() {
        /**
         * The size check keeps the Urdu item count equal to the English one, so the answer length
         * still matches what is shown.
         */
        fun itemsL(lang: Lang): List<String> = if (lang == Lang.UR && itemsUr != null && itemsUr.size == items.size) itemsUr else items
        /**
         * Items and answer fall back separately, so both itemsUr and answerUr need matching sizes
         * to keep the shown items and the expected answer in one language.
         */
        fun answerL(lang: Lang): List<String> = if (lang == Lang.UR && answerUr != null && answerUr.size == answer.size) answerUr else answer
    }
}
