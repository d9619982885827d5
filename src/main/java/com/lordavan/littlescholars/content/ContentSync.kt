package com.lordavan.littlescholars.content

import android.content.Context
import com.lordavan.littlescholars.util.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Over-the-air curriculum updates.
 *
 * Fetches the small `content/version.json` marker and, when it differs from the stored version
 * (or the cache is missing), re-pulls the course tree — `index.json`, every subject `<id>.json`,
 * plus the optional explore/game/course files — into the cache directory that [CurriculumRepo] reads.
 *
 * Best-effort:
 *  - Never throws — every failure ends in [sync] returning `false`.
 *  - Never runs on the main thread — all I/O is below `Dispatchers.IO`.
 *  - An update lands only when the index lists subjects and grades and the fetched subjects
 *    hold at least [MIN_TOPICS] topics in total. Otherwise [sync] returns `false` and the
 *    previously-cached — or bundled — content keeps working.
 *  - The fetched files are staged in a sibling directory and swapped into the live cache dir
 *    with a rename, falling back to a direct copy when the rename fails.
 */
object ContentSync {

    private val BASE: String get() = System.getProperty("littlescholars.content.url", "https://content.example")
    private const val TIMEOUT_MS = 6000

    /**
     * Safety floor: a pulled update must bundle at least this many topics in total. Catches a
     * truncated or near-empty body that still parses as JSON — none of which should overwrite
     * real content.
     */
    private const val MIN_TOPICS = 20

    /**
     * Re-pull the course tree if the hub's `content/version.json` version differs from
     * [Prefs.contentVersion], or if the content cache is missing entirely. Never throws.
     *
     * Returns `true` only when a validated update was written to the cache and its version stored.
     */
    suspend fun sync(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            val versionText = fetch("$BASE/content/version.json") ?: return@withContext false
            val remoteVersion = JSONObject(versionText).optString("version")
            if (remoteVersion.isBlank()) return@withContext false

            // A missing index.json forces a re-pull even when the stored version already matches.
            val cacheMissing = !File(CurriculumRepo.cacheDir(ctx), "index.json").exists()
            val current = Prefs.contentVersion(ctx)
            // Version match plus an existing cache means nothing to do, which returns false just
            // like a failure.
            if (remoteVersion == current && !cacheMissing) return@withContext false

            // Re-fetch the authoritative index + every subject.
            val indexText = fetch("$BASE/content/index.json") ?: return@withContext false
            val indexJson = JSONObject(indexText)
            val subjects = indexJson.optJSONArray("subjects") ?: return@withContext false
            val grades = indexJson.optJSONArray("grades")
            // An index with no subjects or no grades, or without a grades array, is rejected
            // before any subject is fetched.
            if (subjects.length() == 0 || grades == null || grades.length() == 0) return@withContext false

            // Collect the files in memory first — write to disk only once the topic floor is met,
            // so a near-empty pull never reaches the cache. Subjects that fail to fetch are skipped.
            val files = LinkedHashMap<String, String>()
            files["index.json"] = indexText
            var topicCount = 0
            for (i in 0 until subjects.length()) {
                val id = subjects.optJSONObject(i)?.optString("id").orEmpty()
                if (id.isBlank()) continue
                val fileName = "$id.json"
                // Each subject is stored as a single file directly inside the cache dir.
                if (File(fileName).name != fileName) continue
                val body = fetch("$BASE/content/$id.json")
                if (body != null) {
                    // A subject that fails to fetch is skipped, but one that arrives and isn't
                    // valid JSON throws here and aborts the whole sync.
                    topicCount += JSONObject(body).optJSONArray("topics")?.length() ?: 0
                    files[fileName] = body
                }
            }
            // Example: three subjects with 6 topics each give 18, below the floor of 20, so
            // nothing is written.
            if (topicCount < MIN_TOPICS) return@withContext false

            // Best-effort optional files — their absence never blocks the core course content.
            try {
                fetch("$BASE/content/explore.json")?.let { body ->
                    if ((JSONObject(body).optJSONArray("tracks")?.length() ?: 0) > 0) files["explore.json"] = body
                }
            } catch (_: Exception) {
            }
            try {
                fetch("$BASE/content/picture-match.json")?.let { body ->
                    if ((JSONObject(body).optJSONArray("games")?.length() ?: 0) > 0) files["picture-match.json"] = body
                }
            } catch (_: Exception) {
            }
            try {
                fetch("$BASE/content/courses.json")?.let { body ->
                    val json = JSONObject(body)
                    // Either key is enough for courses.json to be kept.
                    if (json.has("curriculum") || json.has("display")) files["courses.json"] = body
                }
            } catch (_: Exception) {
            }

            // Stage the validated tree beside the live cache, then swap it in with a rename; if the
            // rename can't happen, fall back to a direct copy so the update still lands.
            val stage = File(ctx.filesDir, "content_tmp")
            // Clears leftovers from an interrupted earlier run so they can't be swapped in with
            // the new files.
            if (stage.exists()) stage.deleteRecursively()
            if (!stage.mkdirs()) return@withContext false
            for ((name, body) in files) File(stage, name).writeText(body)
            val live = CurriculumRepo.cacheDir(ctx)
            // The live dir must be gone for the rename to take its place.
            if (live.exists()) live.deleteRecursively()
            // On a failed rename the files are rewritten straight from the in-memory map, so
            // nothing is read back from the stage.
            if (!stage.renameTo(live)) {
                if (!live.exists()) live.mkdirs()
                for ((name, body) in files) File(live, name).writeText(body)
                stage.deleteRecursively()
            }
            // Stored only after every write succeeded; a throwing write skips this, so the next
            // sync retries.
            Prefs.setContentVersion(ctx, remoteVersion)
            true
        } catch (e: Exception) {
            // Offline, blocked host, malformed JSON — keep whatever content is already cached or bundled.
            false
        }
    }

    /** GET [url] and return the body as text, or null on a non-2xx status or any I/O failure. */
    internal fun fetch(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }
        if (conn.responseCode !in 200..299) {
            conn.errorStream?.close()
            conn.disconnect()
            null
        } else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
