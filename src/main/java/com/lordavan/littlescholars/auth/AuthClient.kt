/*
 * Talks to the server's auth API through JSON POSTs and keeps the resulting tokens and account
 * data in SecureTokenStore. register and login turn the HTTP status and body into result objects.
 * Failures use the body's error field, and thrown exceptions use a fixed connection message. login
 * and refresh store a new access/refresh pair only when both are non-blank. authorized relies on
 * this: it reads the access token from the store, calls once, and on a 401 refreshes and rereads
 * the token before a single retry. logout and every failure after a 401 end by clearing the store.
 */
package com.lordavan.littlescholars.auth

import android.content.Context
import com.lordavan.littlescholars.net.Http
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the v2 auth endpoints.
 */
object AuthClient {

    /**
     * A getter, so the system property is read on every request; setting littlescholars.auth.url
     * redirects all endpoints, otherwise the default host is used.
     */
    private val BASE: String get() = System.getProperty("littlescholars.auth.url", "https://backend.example")

    /** Register a parent account. */
    suspend fun register(email: String, password: String, name: String): AuthResult {
        return try {
            val body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("name", name)
            val res = Http.postJson("$BASE/api/v2/auth/register", body)
            when {
                // Any 2xx counts as success, e.g. 201 or 204; anything else, say 409, takes its
                // message from the body through errorFrom.
                res.code in 200..299 -> AuthResult(ok = true)
                else -> AuthResult(ok = false, error = errorFrom(res.body))
            }
        } catch (e: Exception) {
            // Any thrown exception, including one raised while building the request, is reported
            // as a connectivity problem.
            AuthResult(ok = false, error = "Couldn't reach the server. Check your connection.")
        }
    }

    /**
     * Log in. On success, persists `access`, `refresh` and account info into
     * [SecureTokenStore] and returns the parsed children list.
     */
    suspend fun login(ctx: Context, email: String, password: String): LoginResult {
        return try {
            // The same stored device id is sent here and on refresh.
            val deviceId = SecureTokenStore.deviceId(ctx)
            val body = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("deviceId", deviceId)
            val res = Http.postJson("$BASE/api/v2/auth/login", body)
            if (res.code !in 200..299) {
                return LoginResult(ok = false, error = errorFrom(res.body))
            }
            // A body that is not a JSON object throws here and ends in the catch below with the
            // connection message.
            val json = JSONObject(res.body)
            val access = json.optString("access")
            val refresh = json.optString("refresh")
            // optString yields an empty string for missing keys, so this rejects absent as well as
            // empty tokens before anything is stored.
            if (access.isBlank() || refresh.isBlank()) {
                return LoginResult(ok = false, error = "Unexpected server response.")
            }
            SecureTokenStore.saveTokens(ctx, access, refresh)
            val acc = json.optJSONObject("account")
            SecureTokenStore.saveAccount(
                ctx = ctx,
                email = email,
                displayName = acc?.optString("name")?.ifBlank { null },
            )
            val children = parseChildren(json.optJSONArray("children"))
            LoginResult(ok = true, children = children)
        } catch (e: Exception) {
            LoginResult(ok = false, error = "Couldn't reach the server. Check your connection.")
        }
    }

    /**
     * Refresh the access token. Returns false if there is no refresh token or
     * the refresh fails for any reason.
     */
    suspend fun refresh(ctx: Context): Boolean {
        // With no stored refresh token, no request is made.
        val current = SecureTokenStore.refreshToken(ctx) ?: return false
        return try {
            val body = JSONObject()
                .put("refresh", current)
                .put("deviceId", SecureTokenStore.deviceId(ctx))
            val res = Http.postJson("$BASE/api/v2/auth/refresh", body)
            if (res.code !in 200..299) return false
            val json = JSONObject(res.body)
            val access = json.optString("access")
            val newRefresh = json.optString("refresh")
            if (access.isBlank() || newRefresh.isBlank()) return false
            // Both tokens are replaced together, so the old refresh token is not kept.
            SecureTokenStore.saveTokens(ctx, access, newRefresh)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Revoke the current refresh token on the server + clear local state. */
    suspend fun logout(ctx: Context) {
        val refresh = SecureTokenStore.refreshToken(ctx)
        // The server call is skipped when there is nothing to revoke, and its failure is ignored
        // so the local clearing below still runs.
        if (!refresh.isNullOrBlank()) {
            try {
                val body = JSONObject().put("refresh", refresh)
                Http.postJson("$BASE/api/v2/auth/logout", body)
            } catch (e: Exception) { /* best effort */ }
        }
        SecureTokenStore.clear(ctx)
    }

    /**
     * Run a call with the stored access token. After a 401 it refreshes once
     * and retries; if that still fails, local state is cleared and
     * [onUnauthorized] is returned.
     */
    suspend fun <T> authorized(
        ctx: Context,
        call: suspend (accessToken: String) -> Http.Response,
        parse: suspend (Http.Response) -> T,
        onUnauthorized: () -> T,
    ): T {
        // Without a stored access token, call is never made and the store is left as it is.
        val at = SecureTokenStore.accessToken(ctx) ?: return onUnauthorized()
        val first = call(at)
        // Only 401 triggers a refresh; other errors such as 403 or 500 go to parse unchanged.
        if (first.code != 401) return parse(first)
        val refreshed = refresh(ctx)
        if (!refreshed) {
            SecureTokenStore.clear(ctx)
            return onUnauthorized()
        }
        // refresh saved the new pair in the store, so the token is read back from there.
        val newAt = SecureTokenStore.accessToken(ctx) ?: run {
            SecureTokenStore.clear(ctx)
            return onUnauthorized()
        }
        val second = call(newAt)
        // A second 401 ends the attempt instead of refreshing again, so call runs at most twice.
        if (second.code == 401) {
            SecureTokenStore.clear(ctx)
            return onUnauthorized()
        }
        return parse(second)
    }

    /** Auth-header map for `Http.getJson` / `Http.postJson`. */
    fun bearerHeader(ctx: Context): Map<String, String> {
        // With no token the caller gets an empty map, and the request goes out without
        // Authorization.
        val at = SecureTokenStore.accessToken(ctx) ?: return emptyMap()
        return mapOf("Authorization" to "Bearer $at")
    }

    // ---- internals ---------------------------------------------------------

    private fun errorFrom(body: String): String {
        return try {
            // For {"error":"Email taken"} this returns that text; a missing or blank field, or an
            // unparsable body, gives the generic message.
            JSONObject(body).optString("error").ifBlank { "Something went wrong. Please try again." }
        } catch (e: Exception) {
            "Something went wrong. Please try again."
        }
    }

    fun parseChildren(arr: JSONArray?): List<ChildDto> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ChildDto>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped rather than failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            // Absent fields fall back: avatar to owl, difficultyDefault to 2, freeRoam to false,
            // and id, name and grade to empty strings.
            out.add(
                ChildDto(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    avatar = o.optString("avatar", "owl"),
                    grade = o.optString("grade"),
                    difficultyDefault = o.optInt("difficultyDefault", 2),
                    freeRoam = o.optBoolean("freeRoam", false),
                )
            )
        }
        return out
    }
}
