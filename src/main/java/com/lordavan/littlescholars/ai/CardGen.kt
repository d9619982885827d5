/*
 * Turns study notes into a child-level flashcard deck. ocrImage can first take the text from a
 * photo on the device. generateDeck builds a prompt, sends it through AiClient in JSON mode with a
 * fixed system instruction, and passes the reply to parseGeneratedDeck. That parser finds the
 * first JSON object, reads the title and cards, and throws IllegalStateException with a
 * user-facing message when nothing usable remains.
 */
package com.lordavan.littlescholars.ai

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

private const val SYSTEM_PROMPT =
    "You make simple, child-friendly flashcards for a young primary-school student (age 4 to 9) in Pakistan. " +
    "Use very simple words and short answers a small child can understand and remember. " +
    "Stay accurate to the source. Respond with STRICT JSON only — no markdown, no commentary."

/** Recognize text in a photo of notes on-device (ML Kit, Latin script). */
suspend fun ocrImage(ctx: Context, uri: Uri): String {
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val image = InputImage.fromFilePath(ctx, uri)
    // use closes the recognizer after the single task, and await suspends until the task finishes,
    // rethrowing its failure.
    return recognizer.use { it.process(image).await().text.trim() }
}

/** Generate a kid-friendly deck from the given notes. Throws IllegalStateException on bad/empty output. */
suspend fun generateDeck(source: String): GeneratedDeck {
    // Notes are trimmed and capped at 8,000 characters, and the spelled-out shape matches the keys
    // the parser reads.
    val prompt = """Make simple flashcards from the notes below for a young child.
Aim for 6 to 12 cards. Keep each question short and each answer simple.
Also write a short "title" (max 6 words) naming the topic.
Return ONLY this JSON shape, nothing else:
{"title":"...","cards":[{"q":"...","a":"..."}]}

NOTES:
${source.trim().take(8_000)}"""

    val raw = AiClient.generate(prompt, json = true, system = SYSTEM_PROMPT)
    return parseGeneratedDeck(raw)
}

/** Parse a {"title","cards":[{q,a}]} reply defensively (strips fences / surrounding prose).
 *  Throws IllegalStateException with a user-facing message if nothing usable is found. */
fun parseGeneratedDeck(rawIn: String): GeneratedDeck {
    val json = extractJsonObject(rawIn) ?: throw IllegalStateException("The AI reply wasn't valid flashcard data. Try again.")
    // The parse failure is rewrapped so callers only ever see IllegalStateException here.
    val obj = try { JSONObject(json) } catch (e: Exception) { throw IllegalStateException("Couldn't read the AI reply. Try again.") }

    val title = obj.optString("title").ifBlank { "Flashcards" }
    val arr = obj.optJSONArray("cards") ?: throw IllegalStateException("No flashcards were returned. Try again or add more text.")

    val cards = buildList {
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            // Accepts q/a or question/answer keys, and skips non-object entries and cards with a
            // blank side.
            val q = c.optString("q").ifBlank { c.optString("question") }.trim()
            val a = c.optString("a").ifBlank { c.optString("answer") }.trim()
            if (q.isNotEmpty() && a.isNotEmpty()) add(GenCard(q, a))
        }
    }
    if (cards.isEmpty()) throw IllegalStateException("No usable flashcards were found. Try a clearer photo.")
    return GeneratedDeck(title.trim(), cards)
}

/** Pull the first {...} JSON object out of a reply, handling ``` fences, surrounding text, and
 *  JSON-string escaping so braces inside string values don't end the object early. */
private fun extractJsonObject(raw: String): String? {
    var s = raw.trim()
    if (s.isEmpty()) return null
    // For a fenced reply such as ```json {...} ```, the opening fence and json tag are stripped
    // and the text is cut at the last fence.
    if (s.startsWith("```")) {
        s = s.removePrefix("```")
        if (s.startsWith("json", ignoreCase = true)) s = s.substring(4)
        s = s.lastIndexOf("```").let { if (it >= 0) s.substring(0, it) else s }.trim()
    }
    val start = s.indexOf('{')
    if (start < 0) return null
    var depth = 0
    var inString = false
    var escape = false
    // Braces count only outside strings, so {"q":"a}b"} returns at the final brace.
    for (i in start until s.length) {
        val c = s[i]
        if (inString) {
            when {
                // A backslash consumes exactly the next character, so an escaped quote doesn't end
                // the string.
                escape -> escape = false
                c == '\\' -> escape = true
                c == '"' -> inString = false
            }
        } else when (c) {
            '"' -> inString = true
            '{' -> depth++
            '}' -> { depth--; if (depth == 0) return s.substring(start, i + 1) }
        }
    }
    // Unbalanced input, such as a truncated reply, yields null.
    return null
}
