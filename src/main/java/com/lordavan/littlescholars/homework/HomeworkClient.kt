/*
 * Produces a GamePack for a piece of text, preferring a pack returned by a JSON POST to the
 * homework server and falling back to OfflinePack's on-device builder whenever that yields
 * nothing. build checks the text, runs the network call on the IO dispatcher, and tags the Result
 * with the Source that produced it. Private SharedPreferences hold a persistent device id sent
 * with each request and a one-way gate flag.
 */
package com.lordavan.littlescholars.homework

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds the game set for a piece of content. It first asks the server; if the server gives no pack
 * or cannot be reached, it falls back to [OfflinePack].
 */
object HomeworkClient {

    enum class Source { Ai, Offline }

    data class Result(val pack: GamePack, val source: Source, val note: String = "")

    /**
     * A getter, so the system property is re-read on each access and a runtime override changes
     * the target of the next call.
     */
    private val ENDPOINT: String get() = System.getProperty("littlescholars.homework.url", "https://homework.example") + "/aiapi/homework"
    private const val APP_KEY = "YOUR_APP_KEY"
    private const val PREF = "lafk_homework"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_GATE = "gate_passed"

    suspend fun build(
        ctx: Context,
        text: String,
        grade: String,
        lang: String,
        subjectHint: String = "",
        title: String? = null
    ): Result = withContext(Dispatchers.IO) {
        val t = text.trim()
        // This throw is outside the try, so the caller receives it; for example, "  short  " trims
        // to 5 characters and fails.
        if (t.length < 20 || !OfflinePack.canBuild(t)) throw IllegalStateException("too-short")

        // Try the server first; without a usable pack, use the built-in offline engine.
        try {
            val pack = callServer(t, grade, lang, subjectHint, deviceId(ctx))
            if (pack != null) return@withContext Result(pack, Source.Ai)
        } catch (_: Exception) { /* server unreachable -> on-device offline engine */ }
        // Reached when the server returns null or any exception is thrown, including a JSON parse
        // failure in callServer.
        Result(OfflinePack.build(t, title), Source.Offline)
    }

    private fun callServer(
        text: String, grade: String, lang: String, subjectHint: String, device: String
    ): GamePack? {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 20000
            readTimeout = 280000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("x-lafk-key", APP_KEY)
        }
        val body = JSONObject()
            .put("text", text).put("grade", grade).put("lang", lang)
            .put("subject", subjectHint).put("device", device)
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        val code = conn.responseCode
        // A non-2xx body is still read, then discarded; a null errorStream gives an empty string.
        val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) return null
        val j = JSONObject(resp)
        if (!j.optBoolean("ok")) return null
        val packJson = j.optJSONObject("pack") ?: return null
        return GamePack.fromJson(packJson.toString())
    }

    /** Stable anonymous id sent with each server request. */
    fun deviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // The first call stores a dashless UUID cut to 20 characters, and later calls return that
        // stored value.
        return sp.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString()
            .replace("-", "").take(20).also { sp.edit().putString(KEY_DEVICE, it).apply() }
    }

    /**
     * Defaults to false, and nothing here clears it once setGatePassed has run.
     */
    fun gatePassed(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_GATE, false)

    fun setGatePassed(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_GATE, true).apply()
    }
}
