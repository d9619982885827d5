// Stands in for the homework AI (POST /aiapi/homework) and the AI proxy (POST /appai/api/generate):
// plain text processing that builds the game pack and the flashcards from the sentences and key words
// of the text it is sent, with no model behind it.
package com.lordavan.littlescholars.stubs

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

internal object TextGames {
    private val STOP = setOf(
        "that", "this", "with", "from", "they", "have", "will", "your", "when", "what", "some", "them",
        "then", "than", "into", "also", "more", "very", "much", "many", "each", "such", "there", "these",
        "those", "their", "which", "while", "would", "could", "should", "about", "after", "before",
        "because", "called", "make", "makes", "made", "goes", "back", "over", "were", "been", "only",
        "like", "other", "most", "just", "where", "here", "does", "help", "helps", "every")

    /** A sentence, the sentence with its key [word] blanked out, and the word. */
    private class Blank(val sentence: String, val front: String, val word: String)

    private fun sentences(text: String): List<String> =
        text.replace(Regex("\\s+"), " ").split(Regex("(?<=[.!?;])\\s+"))
            .map { it.trim() }
            .filter { s -> s.count { it.isLetter() } >= 10 }

    /** Words of 4+ letters that aren't stop words, most frequent first (ties in text order). */
    private fun keyWords(text: String): List<String> =
        Regex("\\p{L}{4,}").findAll(text).map { it.value }
            .filter { it.lowercase() !in STOP }
            .groupBy { it.lowercase() }.entries
            .sortedByDescending { it.value.size }.map { it.value.first() }

    private fun wordRegex(w: String) = Regex("(?<!\\p{L})" + Regex.escape(w) + "(?!\\p{L})", RegexOption.IGNORE_CASE)

    /** One blank per sentence (up to [max]), preferring key words not used yet. */
    private fun blanks(sents: List<String>, kws: List<String>, max: Int): List<Blank> {
        val used = HashSet<String>()
        val out = ArrayList<Blank>()
        for (s in sents) {
            val inS = kws.filter { wordRegex(it).containsMatchIn(s) }
            val k = inS.firstOrNull { it.lowercase() !in used } ?: inS.firstOrNull() ?: continue
            used += k.lowercase()
            out += Blank(s, s.replaceFirst(wordRegex(k), "_____"), k)
            if (out.size >= max) break
        }
        return out
    }

    private fun titleOf(sents: List<String>): String =
        sents.firstOrNull()?.split(' ')?.take(4)?.joinToString(" ")?.trim { !it.isLetterOrDigit() }
            ?.ifBlank { null } ?: "My Notes"

    /** {text, grade, lang, subject, device} -> {ok:true, pack} or {ok:false, error} when the text is too thin. */
    fun homework(req: JSONObject): Reply {
        val text = req.optString("text").trim()
        val sents = sentences(text)
        val kws = keyWords(text)
        val blanks = blanks(sents, kws, 8)
        if (sents.size < 2 || kws.size < 4 || blanks.isEmpty()) {
            return jsonReply(200, JSONObject().put("ok", false).put("error", "Not enough text to make a game."))
        }
        val rnd = Random(text.hashCode())

        val cards = JSONArray()
        blanks.take(6).forEach { cards.put(JSONObject().put("front", it.front).put("back", it.word)) }

        val quiz = JSONArray()
        for (b in blanks.take(5)) {
            val opts = (listOf(b.word) + kws.filter { !it.equals(b.word, true) }.shuffled(rnd).take(3)).shuffled(rnd)
            quiz.put(JSONObject().put("q", b.front).put("options", JSONArray(opts))
                .put("answer", opts.indexOf(b.word)).put("why", "Your notes say: ${b.sentence}"))
        }

        // Every other statement has its key word swapped for another word of the notes, making it false.
        val truefalse = JSONArray()
        blanks.take(6).forEachIndexed { i, b ->
            val other = kws.filter { !wordRegex(it).containsMatchIn(b.sentence) }.shuffled(rnd).firstOrNull()
            if (i % 2 == 1 && other != null) {
                val swap = if (b.front.startsWith("_____")) other else other.lowercase()
                truefalse.put(JSONObject().put("s", b.front.replace("_____", swap)).put("answer", false)
                    .put("why", "Your notes say: ${b.sentence}"))
            } else {
                truefalse.put(JSONObject().put("s", b.sentence).put("answer", true).put("why", "That is what your notes say."))
            }
        }

        // Match "X is/are/means Y" definitions; without two of them, match words to their blanked sentences.
        val defRegex = Regex("^(?:the |a |an )?(.{3,40}?)\\s+(?:is called|are called|is|are|means)\\s+(.{4,80}?)[.!?;]*$", RegexOption.IGNORE_CASE)
        val defs = sents.mapNotNull { s -> defRegex.find(s)?.let { it.groupValues[1].trim() to it.groupValues[2].trim() } }
        val pairs = (if (defs.size >= 2) defs else blanks.map { it.word to it.front })
            .distinctBy { it.second.lowercase() }.take(5)
        val match = JSONArray()
        if (pairs.size >= 2) pairs.forEach { (l, r) -> match.put(JSONObject().put("left", l).put("right", r)) }

        val spell = JSONArray()
        kws.filter { it.matches(Regex("^\\p{L}{3,9}$")) }.take(4).forEach { w ->
            val clue = sents.firstOrNull { wordRegex(w).containsMatchIn(it) }?.replaceFirst(wordRegex(w), "_____")
            spell.put(JSONObject().put("word", w).put("clue", clue?.take(110) ?: "From your notes"))
        }

        val pack = JSONObject()
            .put("title", titleOf(sents)).put("subject", req.optString("subject").ifBlank { "gk" })
            .put("emoji", "📚").put("summary", "Games made from the ${sents.size} sentences of your notes.")
            .put("cards", cards).put("quiz", quiz).put("truefalse", truefalse).put("match", match).put("spell", spell)
            .put("source", "ai")
        if (sents.size >= 3) {
            pack.put("order", JSONObject().put("prompt", "Put these in the order of your notes")
                .put("items", JSONArray(sents.take(5).map { it.take(90) })))
        }
        return jsonReply(200, JSONObject().put("ok", true).put("pack", pack))
    }

    /**
     * {prompt, json, system} -> {text}: a {"title","cards":[{q,a}]} JSON string built from the prompt's
     * NOTES section (each card a sentence with its key word blanked; the word is the answer). Notes with
     * no usable sentence give no cards.
     */
    fun generate(req: JSONObject): Reply {
        val prompt = req.optString("prompt")
        if (prompt.isBlank()) return errorReply(400, "prompt is required")
        val notes = prompt.substringAfter("NOTES:", prompt).trim()
        val sents = sentences(notes)
        val cards = JSONArray()
        blanks(sents, keyWords(notes), 12).forEach { cards.put(JSONObject().put("q", it.front).put("a", it.word)) }
        val deck = JSONObject().put("title", titleOf(sents)).put("cards", cards)
        return jsonReply(200, JSONObject().put("text", deck.toString()))
    }
}
