/*
 * Sends a prompt to a remote text-generation service over HTTP and returns the reply text. The one
 * suspend method runs the blocking connection on the IO dispatcher and posts a JSON body. Any
 * non-2xx status becomes an exception carrying the response body.
 */
package com.lordavan.littlescholars.ai

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Shared client for the AI proxy. */
object AiClient {
    /**
     * Computed on each access, so a system property set at runtime changes the host for the next
     * request.
     */
    private val ENDPOINT: String get() = System.getProperty("littlescholars.ai.url", "https://tools.example") + "/appai/api/generate"
    private const val APP_KEY = "YOUR_APP_KEY"

    /** Send [prompt] (+ optional system) and return the model's text. Throws on error. */
    suspend fun generate(prompt: String, json: Boolean = false, system: String? = null): String =
        withContext(Dispatchers.IO) {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                // Timeouts are in milliseconds, so the reply may take up to three minutes.
                readTimeout = 180_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-app-key", APP_KEY)
            }
            conn.outputStream.use { it.write(JSONObject().apply {
                put("prompt", prompt); put("json", json)
                if (system != null) put("system", system)
            }.toString().toByteArray()) }
            val code = conn.responseCode
            // Non-2xx bodies are read from errorStream so they can go into the exception message.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream.bufferedReader().use { it.readText() }
            if (code !in 200..299) throw RuntimeException("AI service error ($code): $text")
            // A 2xx reply without a text field yields an empty string, while invalid JSON throws.
            JSONObject(text).optString("text")
        }
}
