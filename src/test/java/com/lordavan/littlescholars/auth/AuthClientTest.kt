/*
 * Checks AuthClient.authorized against the shared stub backend. On a 401 it refreshes once,
 * rotating both tokens, and retries; when the refresh fails it signs out and returns
 * onUnauthorized's value. children wraps one authorized GET, so each step of the test reads as a
 * status code or -1.
 */
package com.lordavan.littlescholars.auth

import com.lordavan.littlescholars.net.Http
import com.lordavan.littlescholars.stubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** GET /api/v2/children with the given token: the HTTP status, or -1 when signed out. */
    private suspend fun children(): Int = AuthClient.authorized(
        ctx,
        { token -> Http.getJson("${stubServer.baseUrl}/api/v2/children", mapOf("Authorization" to "Bearer $token")) },
        { it.code },
        onUnauthorized = { -1 },
    )

    @Test
    fun authorizedRefreshesOnceAfter401AndSignsOutWhenRefreshFails() = runBlocking {
        stubServer.baseUrl
        // nanoTime makes the email new on every run, so register creates a fresh account on the
        // shared server.
        val email = "auth${System.nanoTime()}@example.com"
        assertTrue(AuthClient.register(email, "secret123", "Parent").ok)
        assertFalse(AuthClient.login(ctx, email, "wrong-pass").ok)
        assertTrue(AuthClient.login(ctx, email, "secret123").ok)
        // Kept so it can be replayed later, once rotation has made it stale.
        val refresh = SecureTokenStore.refreshToken(ctx)

        // Expired access token: 401, refresh (rotating both tokens), retry succeeds.
        stubServer.expireAccessTokens()
        assertEquals(200, children())
        assertNotEquals(refresh, SecureTokenStore.refreshToken(ctx))
        assertTrue(SecureTokenStore.isSignedIn(ctx))

        // The old refresh token no longer works: 401, failed refresh, signed out.
        SecureTokenStore.saveTokens(ctx, "expired", refresh!!)
        assertEquals(-1, children())
        assertFalse(SecureTokenStore.isSignedIn(ctx))
        // Signing out clears the stored access token as well.
        assertEquals(null, SecureTokenStore.accessToken(ctx))
        // Signed out, no call is made at all.
        assertEquals(-1, children())
    }
}
