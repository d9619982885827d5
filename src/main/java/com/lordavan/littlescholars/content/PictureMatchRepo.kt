/*
 * Keeps one shared list of PicGame puzzles, built by reading JSON text from the cached file or the
 * bundled asset and parsing it into games and their items. Nothing loads by itself, so
 * ensureLoaded must run before games() or game() can return anything. reload empties and refills
 * the list under the same lock and then increments revision, so Compose code that reads that state
 * recomposes.
 */
package com.lordavan.littlescholars.content

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the Picture Match games from the cached picture-match.json if present,
 * else from the bundled content/picture-match.json asset.
 */
object PictureMatchRepo {
    /**
     * Set after any load attempt ends, even one that failed or found no games, so ensureLoaded
     * does not try again.
     */
    private var loaded = false
    private val games = mutableListOf<PicGame>()

    val revision = mutableIntStateOf(0)

    fun ensureLoaded(ctx: Context) {
        // This check runs outside the lock. The second check inside the lock stops two threads
        // from both loading and adding duplicate games.
        if (loaded) return
        synchronized(this) { if (!loaded) { loadInternal(ctx); loaded = true } }
    }

    fun reload(ctx: Context) {
        synchronized(this) {
            games.clear()
            loadInternal(ctx); loaded = true
        }
        revision.intValue++
    }

    /**
     * Returns the live list rather than a snapshot, so callers see later reloads, and the list may
     * be empty.
     */
    fun games(): List<PicGame> = games
    fun game(id: String): PicGame? = games.firstOrNull { it.id == id }

    private fun loadInternal(ctx: Context) {
        val cache = File(CurriculumRepo.cacheDir(ctx), "picture-match.json")
        val text = try {
            when {
                // An existing cache file always wins, even if its text then fails to parse. In
                // that case the asset is not tried.
                cache.exists() -> cache.readText()
                else -> ctx.assets.open("content/picture-match.json")
                    .bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            // A read failure returns without parsing, so after reload's clear the list stays
            // empty.
            null
        } ?: return
        // If the text is not a JSON object, the list is emptied.
        try { parse(JSONObject(text)) } catch (e: Exception) { games.clear() }
    }

    private fun parse(root: JSONObject) {
        // A missing or non-array games key yields no games.
        val arr = root.optJSONArray("games") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            try {
                val items = parseItems(o.optJSONArray("items"))
                if (items.isEmpty()) continue // a game needs at least one playable item
                games.add(
                    PicGame(
                        id = o.optString("id"),
                        grade = o.optString("grade"),
                        subject = o.optString("subject"),
                        title = o.optString("title"),
                        titleUr = o.optString("titleUr").ifBlank { null },
                        emoji = o.optString("emoji"),
                        items = items
                    )
                )
            } catch (e: Exception) {
                // skip the malformed puzzle, keep the rest
            }
        }
    }

    private fun parseItems(arr: JSONArray?): List<PicItem> {
        if (arr == null) return emptyList()
        val out = mutableListOf<PicItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val svg = o.optString("svg")
            if (svg.isBlank()) continue // items without a picture are skipped
            out.add(
                PicItem(
                    id = o.optString("id"),
                    term = o.optString("term"),
                    termUr = o.optString("termUr").ifBlank { null },
                    emoji = o.optString("emoji"),
                    svg = svg
                )
            )
        }
        return out
    }
}
