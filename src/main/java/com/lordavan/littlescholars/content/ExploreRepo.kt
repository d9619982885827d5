/*
 * Loads explore content into one shared in-memory list of tracks, read by tracks() and track().
 * ensureLoaded and reload both funnel into loadInternal under the object's lock. loadInternal
 * prefers the cached file over the bundled asset, then parse walks the JSON through parseTrack
 * into the timeline, level, card and quiz parsers. Until one of the load calls runs, tracks()
 * returns an empty list.
 */
package com.lordavan.littlescholars.content

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads explore tracks from the cached explore.json, falling back to
 * assets/content/explore.json. Exposes [revision] so a Compose screen
 * re-renders after a reload.
 */
object ExploreRepo {

    /** Incremented on every [reload]; read in composables to refresh. */
    val revision: MutableIntState = mutableIntStateOf(0)

    /**
     * Filled in place; tracks() hands out this same list, so a later reload clears and refills the
     * list callers already hold.
     */
    private val tracks = mutableListOf<ExTrack>()
    private var loaded = false

    /** Lazy, idempotent first load. Cheap if already loaded. */
    fun ensureLoaded(ctx: Context) {
        // Unlocked fast path; the flag is checked again inside the lock so two first callers load
        // only once.
        if (loaded) return
        synchronized(this) { if (!loaded) { loadInternal(ctx); loaded = true } }
    }

    /** Force re-read. Bumps [revision]. */
    fun reload(ctx: Context) {
        // Clearing first stops a second load from appending duplicate tracks; loaded is set to
        // true even when loading failed.
        synchronized(this) { tracks.clear(); loadInternal(ctx); loaded = true }
        // Bumped outside the lock, after the list has been refilled, so recomposition sees the new
        // data.
        revision.intValue++
    }

    fun tracks(): List<ExTrack> = tracks
    fun track(id: String): ExTrack? = tracks.firstOrNull { it.id == id }

    private fun loadInternal(ctx: Context) {
        val cached = File(CurriculumRepo.cacheDir(ctx), "explore.json")
        val json = try {
            // An existing cached file always wins over the asset, whatever its age.
            if (cached.exists()) cached.readText()
            else ctx.assets.open("content/explore.json").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // A read failure returns without touching tracks, leaving them empty after a reload or
            // a first load.
            null
        } ?: return
        try {
            parse(JSONObject(json))
        } catch (e: Exception) {
            // Unparseable JSON, or a failure outside the per-track catch, leaves the list empty.
            tracks.clear()
        }
    }

    private fun parse(root: JSONObject) {
        // A missing or non-array "tracks" key yields no tracks and no error.
        val arr = root.optJSONArray("tracks") ?: return
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            // A malformed track is skipped; the rest still load.
            try {
                tracks.add(parseTrack(t))
            } catch (e: Exception) {
            }
        }
    }

    private fun parseTrack(o: JSONObject): ExTrack {
        // next is optional; without it nextId and both labels are null.
        val next = o.optJSONObject("next")
        return ExTrack(
            id = o.optString("id"),
            title = o.optString("title"), titleUr = o.o("titleUr"),
            emoji = o.optString("emoji"),
            color = o.optString("color", "violet"),
            tagline = o.o("tagline"), taglineUr = o.o("taglineUr"),
            intro = o.o("intro"), introUr = o.o("introUr"),
            nextId = next?.o("id"), nextLabel = next?.o("label"), nextLabelUr = next?.o("labelUr"),
            timeline = parseTimeline(o.optJSONArray("timeline")),
            levels = parseLevels(o.optJSONArray("levels"))
        )
    }

    private fun parseTimeline(arr: JSONArray?): List<ExMilestone> {
        if (arr == null) return emptyList()
        // Non-object entries are dropped, so indices in the result can shift from those in the
        // JSON.
        return (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            ExMilestone(
                year = m.optString("year"), emoji = m.optString("emoji"),
                title = m.optString("title"), titleUr = m.o("titleUr"),
                text = m.optString("text"), textUr = m.o("textUr")
            )
        }
    }

    private fun parseLevels(arr: JSONArray?): List<ExLevel> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val l = arr.optJSONObject(i) ?: return@mapNotNull null
            ExLevel(
                id = l.optString("id"), label = l.optString("label"), labelUr = l.o("labelUr"),
                blurb = l.o("blurb"), blurbUr = l.o("blurbUr"),
                cards = parseCards(l.optJSONArray("cards")),
                quiz = parseQuiz(l.optJSONArray("quiz"))
            )
        }
    }

    private fun parseCards(arr: JSONArray?): List<ExCard> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val c = arr.optJSONObject(i) ?: return@mapNotNull null
            ExCard(
                emoji = c.optString("emoji"), term = c.optString("term"), termUr = c.o("termUr"),
                q = c.optString("q"), qUr = c.o("qUr"),
                a = c.optString("a"), aUr = c.o("aUr"),
                fact = c.o("fact"), factUr = c.o("factUr")
            )
        }
    }

    private fun parseQuiz(arr: JSONArray?): List<ExQuiz> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val q = arr.optJSONObject(i) ?: return@mapNotNull null
            // A question without an options array is dropped; answer defaults to 0 when missing,
            // and optionsUr stays null when absent.
            val opts = q.optJSONArray("options") ?: return@mapNotNull null
            val en = (0 until opts.length()).map { opts.optString(it) }
            val ur = q.optJSONArray("optionsUr")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ExQuiz(
                q = q.optString("q"), qUr = q.o("qUr"),
                options = en, optionsUr = ur, answer = q.optInt("answer")
            )
        }
    }

    /** Returns the string for a key, or null when absent/blank. */
    private fun JSONObject.o(k: String): String? = optString(k).takeIf { it.isNotBlank() }
}
