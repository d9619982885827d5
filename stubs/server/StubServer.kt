// Stand-in for the app's five servers (sign-in, children/progress sync, content hub, homework AI and
// AI proxy): one small HTTP server on loopback (JDK com.sun.net.httpserver) serving the paths each
// client calls. The clients' base URLs come from JVM system properties that point here.
package com.lordavan.littlescholars.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** A status and a body to send back. */
internal class Reply(val code: Int, val body: String, val type: String = "application/json; charset=utf-8")

internal fun jsonReply(code: Int, o: JSONObject) = Reply(code, o.toString())
internal fun errorReply(code: Int, message: String) = jsonReply(code, JSONObject().put("error", message))

/** The request body parsed as a JSON object; a missing or malformed body throws JSONException (400). */
internal fun HttpExchange.jsonBody(): JSONObject = JSONObject(requestBody.readBytes().toString(Charsets.UTF_8))

class StubServer(private val contentDir: File) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val accounts = AccountsBackend()

    /** "http://127.0.0.1:<port>" once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("StubServer not started")}"

    /** Binds 127.0.0.1 on [port] (0 = any free port) and serves with 4 threads. */
    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/api/v2/") { ex -> serve(ex) { accounts.handle(it) } }
        s.createContext("/content/") { ex -> serve(ex) { content(it) } }
        s.createContext("/aiapi/homework") { ex -> serve(ex) { post(it) { TextGames.homework(it.jsonBody()) } } }
        s.createContext("/appai/api/generate") { ex -> serve(ex) { post(it) { TextGames.generate(it.jsonBody()) } } }
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = p
        s.start()
        server = s
        pool = p
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Forgets every account, token, child and synced event. */
    fun reset() = accounts.reset()

    /** Drops all access tokens (refresh tokens stay valid), so the next authorised call gets 401. */
    fun expireAccessTokens() = accounts.expireAccessTokens()

    private fun serve(ex: HttpExchange, handler: (HttpExchange) -> Reply) {
        val reply = try {
            handler(ex)
        } catch (e: JSONException) {
            errorReply(400, "Bad request: ${e.message}")
        } catch (e: Exception) {
            errorReply(500, "Server error: ${e.message}")
        }
        try {
            val bytes = reply.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun post(ex: HttpExchange, handler: (HttpExchange) -> Reply): Reply =
        if (ex.requestMethod != "POST") errorReply(405, "Method not allowed") else handler(ex)

    /** GET /content/<name>.json from [contentDir]; version.json is derived from the files when absent. */
    private fun content(ex: HttpExchange): Reply {
        if (ex.requestMethod != "GET") return errorReply(405, "Method not allowed")
        val name = ex.requestURI.path.removePrefix("/content/")
        if (!name.matches(Regex("[A-Za-z0-9._-]+\\.json")) || name.startsWith(".")) return errorReply(404, "Not found")
        val file = File(contentDir, name)
        if (file.isFile) return Reply(200, file.readText(Charsets.UTF_8))
        if (name != "version.json") return errorReply(404, "Not found")
        val files = contentDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.sortedBy { it.name }.orEmpty()
        if (files.isEmpty()) return errorReply(404, "Not found")
        val md = MessageDigest.getInstance("SHA-256")
        for (f in files) {
            md.update(f.name.toByteArray(Charsets.UTF_8))
            md.update(f.readBytes())
        }
        val hash = md.digest().take(8).joinToString("") { "%02x".format(it) }
        return jsonReply(200, JSONObject().put("version", hash))
    }
}
