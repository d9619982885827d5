// Stands in for the sign-in backend (/api/v2/auth/register|login|refresh|logout) and the children and
// progress sync backend (/api/v2/children, /api/v2/sync): accounts, tokens, children and synced events
// kept in memory; each child's best stars and pct per topic derived from the attempt events sent.
package com.lordavan.littlescholars.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class AccountsBackend {
    private class Account(val email: String, val password: String, val name: String) {
        val children = LinkedHashMap<String, Child>()
        fun toJson(): JSONObject = JSONObject().put("email", email).put("name", name)
    }

    private class Child(val id: String, val name: String, val avatar: String, val grade: String) {
        val difficultyDefault = 2
        val freeRoam = false
        /** topicId -> [best stars, best pct] */
        val best = LinkedHashMap<String, IntArray>()

        fun toJson(): JSONObject {
            val byTopic = JSONObject()
            for ((topic, b) in best) byTopic.put(topic, JSONObject().put("stars", b[0]).put("pct", b[1]))
            return JSONObject().put("id", id).put("name", name).put("avatar", avatar).put("grade", grade)
                .put("difficultyDefault", difficultyDefault).put("freeRoam", freeRoam).put("bestByTopic", byTopic)
        }
    }

    private val accounts = HashMap<String, Account>()            // by lower-cased email
    private val refreshTokens = HashMap<String, Pair<String, String>>() // refresh -> (email key, access)
    private val accessTokens = HashMap<String, String>()          // access -> email key
    private val seenEvents = HashSet<String>()                    // event ids kept once each

    @Synchronized
    fun reset() {
        accounts.clear(); refreshTokens.clear(); accessTokens.clear(); seenEvents.clear()
    }

    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    @Synchronized
    fun handle(ex: HttpExchange): Reply {
        val path = ex.requestURI.path.trimEnd('/')
        if (path == "/api/v2/children") return children(ex)
        if (ex.requestMethod != "POST") return errorReply(405, "Method not allowed")
        return when (path) {
            "/api/v2/auth/register" -> register(ex.jsonBody())
            "/api/v2/auth/login" -> login(ex.jsonBody())
            "/api/v2/auth/refresh" -> refresh(ex.jsonBody())
            "/api/v2/auth/logout" -> logout(ex.jsonBody())
            "/api/v2/sync" -> authed(ex)?.let { sync(it, ex.jsonBody()) } ?: unauthorized()
            else -> errorReply(404, "Not found")
        }
    }

    private fun register(body: JSONObject): Reply {
        val email = body.optString("email").trim()
        val password = body.optString("password")
        val name = body.optString("name").trim()
        if (!email.contains('@') || password.isEmpty()) return errorReply(400, "Enter an email address and a password.")
        val key = email.lowercase()
        if (key in accounts) return errorReply(409, "An account with this email already exists.")
        val account = Account(email, password, name)
        accounts[key] = account
        return jsonReply(201, JSONObject().put("ok", true).put("account", account.toJson()))
    }

    private fun login(body: JSONObject): Reply {
        val key = body.optString("email").trim().lowercase()
        val account = accounts[key]
        if (account == null || account.password != body.optString("password")) {
            return errorReply(401, "Wrong email or password.")
        }
        return jsonReply(200, issueTokens(key)
            .put("account", account.toJson())
            .put("children", JSONArray(account.children.values.map { it.toJson() })))
    }

    /** Rotates the pair: the old refresh token and its access token stop working. */
    private fun refresh(body: JSONObject): Reply {
        val old = refreshTokens.remove(body.optString("refresh"))
            ?: return errorReply(401, "Session expired. Please sign in again.")
        accessTokens.remove(old.second)
        return jsonReply(200, issueTokens(old.first))
    }

    private fun logout(body: JSONObject): Reply {
        refreshTokens.remove(body.optString("refresh"))?.let { accessTokens.remove(it.second) }
        return jsonReply(200, JSONObject().put("ok", true))
    }

    private fun issueTokens(key: String): JSONObject {
        val access = "at_" + UUID.randomUUID()
        val refresh = "rt_" + UUID.randomUUID()
        accessTokens[access] = key
        refreshTokens[refresh] = key to access
        return JSONObject().put("access", access).put("refresh", refresh)
    }

    /** The account of the request's bearer token, or null for a missing, unknown or expired one. */
    private fun authed(ex: HttpExchange): Account? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return accessTokens[token]?.let { accounts[it] }
    }

    private fun unauthorized() = errorReply(401, "Unauthorized")

    /** POST creates a child ({name, avatar, grade} -> {child}); GET lists the account's children. */
    private fun children(ex: HttpExchange): Reply {
        val account = authed(ex) ?: return unauthorized()
        return when (ex.requestMethod) {
            "GET" -> jsonReply(200, JSONObject().put("children", JSONArray(account.children.values.map { it.toJson() })))
            "POST" -> {
                val body = ex.jsonBody()
                val name = body.optString("name").trim()
                if (name.isEmpty()) return errorReply(400, "A child needs a name.")
                val child = Child(UUID.randomUUID().toString(), name, body.optString("avatar", "owl"), body.optString("grade"))
                account.children[child.id] = child
                jsonReply(201, JSONObject().put("child", child.toJson()))
            }
            else -> errorReply(405, "Method not allowed")
        }
    }

    /** Keeps each event once (accepted / duplicates) and answers the account's derived state. */
    private fun sync(account: Account, body: JSONObject): Reply {
        val accepted = JSONArray()
        val duplicates = JSONArray()
        val events = body.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            val id = ev.optString("eventId")
            if (id.isBlank()) continue
            if (!seenEvents.add(id)) { duplicates.put(id); continue }
            accepted.put(id)
            val child = account.children[ev.optString("childId")] ?: continue
            if (ev.optString("kind") == "attempt") applyAttempt(child, ev.optJSONObject("payload") ?: JSONObject())
        }
        val state = JSONObject().put("children", JSONArray(account.children.values.map { it.toJson() }))
        return jsonReply(200, JSONObject().put("accepted", accepted).put("duplicates", duplicates).put("state", state))
    }

    /** pct = firstTry of drawn (rounded), stars ≥90→3, ≥70→2, ≥40→1; best stars and pct never drop. */
    private fun applyAttempt(child: Child, p: JSONObject) {
        val topic = p.optString("topicId")
        if (topic.isBlank()) return
        val drawn = p.optInt("drawn")
        val pct = if (drawn > 0) Math.round(p.optInt("firstTry") * 100.0 / drawn).toInt().coerceIn(0, 100) else 0
        val stars = when {
            pct >= 90 -> 3
            pct >= 70 -> 2
            pct >= 40 -> 1
            else -> 0
        }
        val b = child.best.getOrPut(topic) { intArrayOf(0, 0) }
        b[0] = maxOf(b[0], stars)
        b[1] = maxOf(b[1], pct)
    }
}
