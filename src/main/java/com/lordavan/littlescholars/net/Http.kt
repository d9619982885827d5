/*
 * Runs one HttpURLConnection request per call on the IO dispatcher, sends an optional JSON body
 * and returns the status with the body text. Both public calls go through request, which opens and
 * configures the connection, writes, reads, and disconnects on every path.
 */
package com.lordavan.littlescholars.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Minimal JSON-over-HTTP helper. A non-2xx status is returned as [Response] (body read from the
 * error stream), not thrown; only I/O failures throw.
 */
object Http {

    /**
     * Applies to connecting and to each read separately, so one call can wait longer than 15
     * seconds in total.
     */
    private const val TIMEOUT_MS = 15000

    /** Status code and body text of a finished request. */
    data class Response(val code: Int, val body: String)

    /** POST [body] as JSON to [url] with extra [headers]. */
    suspend fun postJson(url: String, body: JSONObject, headers: Map<String, String> = emptyMap()): Response =
        request("POST", url, body, headers)

    /** GET [url] with extra [headers]. */
    suspend fun getJson(url: String, headers: Map<String, String> = emptyMap()): Response =
        request("GET", url, null, headers)

    private suspend fun request(
        method: String, url: String, body: JSONObject?, headers: Map<String, String>
    ): Response = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Caller headers are set last, so they replace a default Accept or Content-Type of the
            // same name.
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // For a GET, this call is what connects and sends. An I/O failure throws here and
            // reaches the caller.
            val code = conn.responseCode
            // For non-2xx statuses the body lives in errorStream, which may be null.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Response(code, text)
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            conn.disconnect()
        }
    }
}
