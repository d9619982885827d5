/*
 * Holds a homework game pack with up to six kinds of game content and converts it to and from a
 * JSON string. fromJson reads a raw payload and filters each section item by item through the
 * private mapObjects and mapStrings helpers. It also fills in defaults for blank header fields.
 * toJson writes every section back under the same keys that fromJson reads. count maps a GameKind
 * to an item count, and availableGames and totalItems are both built on it.
 */
package com.lordavan.littlescholars.homework

import org.json.JSONArray
import org.json.JSONObject

/**
 * A homework game pack: flip cards, quiz, true/false, match, spell and order
 * items, with conversion to and from JSON.
 */
data class GamePack(
    val title: String,
    val subject: String,
    val emoji: String,
    val summary: String,
    val cards: List<PCard> = emptyList(),
    val quiz: List<PQuiz> = emptyList(),
    val truefalse: List<PTrueFalse> = emptyList(),
    val match: List<PMatch> = emptyList(),
    val spell: List<PSpell> = emptyList(),
    val order: POrder? = null,
    val source: String = "ai",
) {
    /**
     * Order is a single optional object, so it counts as one item or none, while every other kind
     * counts its list size; four quiz questions give count(Quiz) = 4.
     */
    fun count(kind: GameKind): Int = when (kind) {
        GameKind.Cards -> cards.size
        GameKind.Quiz -> quiz.size
        GameKind.TrueFalse -> truefalse.size
        GameKind.Match -> match.size
        GameKind.Spell -> spell.size
        GameKind.Order -> if (order != null) 1 else 0
    }

    /**
     * Recomputed on each access and kept in GameKind declaration order, so a pack with only cards
     * and an order yields [Cards, Order].
     */
    val availableGames: List<GameKind> get() = GameKind.values().filter { count(it) > 0 }
    /**
     * Sums the per-kind counts, so 3 cards, 2 quiz questions and an order give 3 + 2 + 1 = 6.
     */
    val totalItems: Int get() = GameKind.values().sumOf { count(it) }

    fun toJson(): String {
        val o = JSONObject()
        o.put("title", title); o.put("subject", subject); o.put("emoji", emoji)
        o.put("summary", summary); o.put("source", source)
        o.put("cards", JSONArray().also { a -> cards.forEach { c ->
            a.put(JSONObject().put("front", c.front).put("back", c.back).put("emoji", c.emoji)) } })
        // The answer is written as an index into the options array that follows.
        o.put("quiz", JSONArray().also { a -> quiz.forEach { q ->
            a.put(JSONObject().put("q", q.q).put("answer", q.answer).put("why", q.why)
                .put("options", JSONArray().also { oa -> q.options.forEach { oa.put(it) } })) } })
        o.put("truefalse", JSONArray().also { a -> truefalse.forEach { t ->
            a.put(JSONObject().put("s", t.s).put("answer", t.answer).put("why", t.why)) } })
        o.put("match", JSONArray().also { a -> match.forEach { m ->
            a.put(JSONObject().put("left", m.left).put("right", m.right).put("emoji", m.emoji)) } })
        o.put("spell", JSONArray().also { a -> spell.forEach { s ->
            a.put(JSONObject().put("word", s.word).put("clue", s.clue).put("emoji", s.emoji)) } })
        // The order key is left out entirely when there is no order, and fromJson's optJSONObject
        // then reads it back as null.
        order?.let {
            o.put("order", JSONObject().put("prompt", it.prompt)
                .put("items", JSONArray().also { ia -> it.items.forEach { i -> ia.put(i) } }))
        }
        return o.toString()
    }

    companion object {
        /** Parse and sanitise an untrusted AI payload, dropping malformed items. */
        fun fromJson(raw: String): GamePack {
            // The org.json constructor throws JSONException on text that is not a JSON object, and
            // nothing here catches it, so the caller receives the exception.
            val o = JSONObject(raw)

            val cards = o.optJSONArray("cards").mapObjects { j ->
                val f = j.optString("front").trim(); val b = j.optString("back").trim()
                if (f.isEmpty() || b.isEmpty()) null else PCard(f, b, j.optString("emoji").ifBlank { "🃏" })
            }
            val quiz = o.optJSONArray("quiz").mapObjects { j ->
                val opts = j.optJSONArray("options").mapStrings()
                // The -1 default makes a missing answer fail the range check below; with three
                // options, an answer of 3 is also rejected.
                val ans = j.optInt("answer", -1)
                val question = j.optString("q").trim()
                // Reject malformed multiple-choice rather than render a broken game.
                if (question.isEmpty() || opts.size < 2 || ans < 0 || ans >= opts.size) null
                else PQuiz(question, opts, ans, j.optString("why").trim())
            }
            val truefalse = o.optJSONArray("truefalse").mapObjects { j ->
                val s = j.optString("s").trim()
                // has() is checked because optBoolean falls back to false, which would otherwise
                // turn a missing answer into a silent False statement.
                if (s.isEmpty() || !j.has("answer")) null
                else PTrueFalse(s, j.optBoolean("answer"), j.optString("why").trim())
            }
            val match = o.optJSONArray("match").mapObjects { j ->
                val l = j.optString("left").trim(); val r = j.optString("right").trim()
                if (l.isEmpty() || r.isEmpty()) null else PMatch(l, r, j.optString("emoji").ifBlank { "🔗" })
            }.let { ms -> ms.distinctBy { it.right.lowercase() } } // keep the first pair for each right side, ignoring case
            val spell = o.optJSONArray("spell").mapObjects { j ->
                val w = j.optString("word").trim()
                // Keep only words of 3 to 9 letters (Unicode-aware).
                if (!w.matches(Regex("^\\p{L}{3,9}$"))) null
                else PSpell(w, j.optString("clue").trim(), j.optString("emoji").ifBlank { "🔤" })
            }
            val order = o.optJSONObject("order")?.let { j ->
                val items = j.optJSONArray("items").mapStrings()
                // At least three non-blank items are needed after trimming, so a two-item list
                // produces no order game at all.
                if (items.size < 3) null else POrder(j.optString("prompt").ifBlank { "Put these in the right order" }, items)
            }
            // Title, subject, emoji and source fall back to defaults when blank, while summary is
            // only trimmed and may stay empty.
            return GamePack(
                title = o.optString("title").ifBlank { "My Homework Game" },
                subject = o.optString("subject").ifBlank { "gk" },
                emoji = o.optString("emoji").ifBlank { "📚" },
                summary = o.optString("summary").trim(),
                cards = cards, quiz = quiz, truefalse = truefalse,
                match = match, spell = spell, order = order,
                source = o.optString("source").ifBlank { "ai" },
            )
        }

        /** Maps each object of the array, skipping non-objects and items the mapper rejects. */
        private fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T?): List<T> {
            if (this == null) return emptyList()
            val out = ArrayList<T>(length())
            // optJSONObject yields null for entries that are not objects, so such entries are
            // skipped along with items the mapper rejects; length() only sizes the list's starting
            // capacity.
            for (i in 0 until length()) optJSONObject(i)?.let { j -> f(j)?.let { out.add(it) } }
            return out
        }

        /** Trimmed, non-empty strings of the array. */
        private fun JSONArray?.mapStrings(): List<String> {
            if (this == null) return emptyList()
            val out = ArrayList<String>(length())
            // Entries that are blank after trimming are dropped, so ["a", " ", "b"] becomes ["a",
            // "b"], which shifts the positions of any later entries.
            for (i in 0 until length()) optString(i).trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
            return out
        }
    }
}
