/*
 * Builds a GamePack from the given note text on the device, with no network. sentences() splits
 * and filters the text, and keyWords() ranks the non-stop words by frequency. build() uses those
 * two lists to make flashcards, a quiz, matching pairs, spelling words and an ordering task. Quiz
 * questions reuse the flashcard blanks, and spelling clues come from clueFor() over the same
 * sentences. A fixed seed makes the quiz shuffles repeatable, and canBuild() runs the same helpers
 * as a precheck.
 */
package com.lordavan.littlescholars.homework

import kotlin.random.Random

/** Local, no-internet pack builder that turns the kid's own notes into a game. */
object OfflinePack {
    /**
     * Words are lowercased before this lookup, so the match ignores case.
     */
    private val STOP = setOf(
        "the", "and", "for", "are", "but", "not", "you", "all", "can", "her", "was",
        "one", "our", "out", "day", "get", "has", "", "his", "how", "its", "new", "now",
        "old", "see", "two", "who", "", "did", "she", "use", "way", "why", "with",
        "this", "that", "from", "they", "have", "will", "your", "when", "what", "some",
        "them", "then", "than", "into", "also", "more", "very", "much", "many", "each",
        "such", "there", "these", "those", "their", "which", "while", "would", "could",
        "should", "about", "after", "before", "because", "called", "make", "makes",
        "made", "goes", "back", "over")

    /**
     * Splits after . ! or ? followed by whitespace. Only sentences of 18 to 220 characters with
     * more than 10 letters are kept, so short fragments and headings drop out.
     */
    private fun sentences(text: String): List<String> =
        text.replace('\n', ' ')
            .split(Regex("(?<=[.!?])\\s+"))
            .map { it.trim().trim('-', '*', '•', '"', '“', '”') }
            .filter { it.length in 18..220 && it.count { c -> c.isLetter() } > 10 }

    private fun keyWords(text: String): List<String> {
        // Groups words by their lowercase form and keeps the first spelling seen, so "Plants" then
        // "plants" count 2 and yield "Plants". The sort is stable and groupBy keeps insertion
        // order, so words with equal counts stay in the order they first appear.
        val freq = Regex("\\p{L}{3,}").findAll(text)
            .map { it.value }
            .filter { it.lowercase() !in STOP }
            .groupBy { it.lowercase() }
        return freq.entries.sortedByDescending { it.value.size }.map { it.value.first() }
    }

    fun build(text: String, title: String? = null, seed: Long = 42): GamePack {
        val rnd = Random(seed)
        val sents = sentences(text)
        val kws = keyWords(text)

        // Flashcards: a keyword taken out of its own sentence to fill a blank.
        val cards = mutableListOf<PCard>()
        for (s in sents.take(8)) {
            // Takes the most frequent keyword of four or more letters in the sentence. This is a
            // substring test, so "rain" also matches inside "brain".
            val k = kws.firstOrNull { s.contains(it, true) && it.length >= 4 } ?: continue
            val front = s.replaceFirst(Regex(Regex.escape(k), RegexOption.IGNORE_CASE), "______")
            if (front != s) {
                cards += PCard(front, k, "")
                if (cards.size >= 6) break
            }
        }

        // Quiz: the blanked word against two other words from the notes.
        val quiz = mutableListOf<PQuiz>()
        for (c in cards) {
            val distract = kws.filter { !it.equals(c.back, true) && it.length >= 4 }
                .shuffled(rnd).take(2)
            // A card needs two other keywords as wrong answers; with fewer, it gets no question.
            if (distract.size < 2) continue
            val opts = (listOf(c.back) + distract).shuffled(rnd)
            // Finds the correct answer's position after the shuffle, so the stored index follows
            // the shuffled order.
            val at = opts.indexOfFirst { it.equals(c.back, true) }
            if (at >= 0) {
                quiz += PQuiz(c.front, opts, at, "It comes from your notes.")
                if (quiz.size >= 5) break
            }
        }

        // Match: "X is/are/means Y" definitions.
        val match = mutableListOf<PMatch>()
        for (s in sents) {
            // The lazy first group takes the shortest subject, so "Rain is water that is falling"
            // splits at the first "is".
            val m = Regex("^(.{3,40}?)\\s+(?:is|are|means|is called)\\s+(.{4,60})$",
                RegexOption.IGNORE_CASE).find(s.trimEnd('.', '!', '?'))
            if (m != null) {
                val left = m.groupValues[1].trim().replaceFirst(Regex("^(the|a|an)\\s+", RegexOption.IGNORE_CASE), "").trim()
                val right = m.groupValues[2].trim()
                if (left.length in 3..40 && right.length in 4..60) match += PMatch(left, right, "")
            }
            // The limit counts raw matches, so the deduplication below can leave fewer than five.
            if (match.size >= 5) break
        }
        // Pairs whose definitions differ only in case are reduced to the first one.
        val matchPairs = match.distinctBy { it.right.lowercase() }
            .filter { it.left.isNotBlank() }

        // Spell: up to four keywords, each with a clue sentence.
        val spell = kws.filter { Regex("^\\p{L}{3,9}$").matches(it) }
            .take(4).map { PSpell(it, clueFor(it, sents), "") }

        // Order: put the first few sentences back in order.
        val order = if (sents.size >= 3)
            // Items stay in note order, each cut to 90 characters; nothing here shuffles them.
            POrder("Put these back in the right order", sents.take(5).map { it.take(90) })
        else null

        // Uses the title if it is not blank, then the first four words of the first sentence, then
        // "My Homework". The result is capped at 40 characters.
        val theme = title?.takeIf { it.isNotBlank() }
            ?: sents.firstOrNull()?.split(' ')?.take(4)?.joinToString(" ")?.trim(',', ';', ':', '.', '!', '?')
            ?: "My Homework"
        return GamePack(
            title = theme.take(40), subject = "", emoji = "📚",
            summary = "A practice game made from your own notes, right here on this phone.",
            cards = cards, quiz = quiz, truefalse = emptyList(), match = matchPairs,
            spell = spell, order = order, source = "offline"
        )
    }

    private fun clueFor(word: String, sents: List<String>): String {
        // Blanks the first occurrence of the word in the first sentence that contains it, capped
        // at 110 characters.
        val s = sents.firstOrNull { it.contains(word, true) } ?: return "From your notes"
        return s.replaceFirst(Regex(Regex.escape(word), RegexOption.IGNORE_CASE), "______").take(110)
    }

    /** True when there is enough to build a pack from. */
    fun canBuild(text: String): Boolean = sentences(text).size >= 2 && keyWords(text).size >= 4
}
