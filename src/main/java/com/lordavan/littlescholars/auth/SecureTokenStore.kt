/*
 * Keeps sign-in tokens, the account email and display name, and a per-install device id in one
 * encrypted preferences file. Each accessor rebuilds the master key and encrypted preferences
 * through prefs, so callers only need a Context and there is no setup call to make first.
 * Signed-in state depends only on a non-blank refresh token. clear drops the tokens and account
 * fields but keeps the device id, so the id survives sign-out.
 */
package com.lordavan.littlescholars.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Refresh/access tokens in EncryptedSharedPreferences (Jetpack Security).
 */
object SecureTokenStore {

    private const val FILE = "little_scholars_secure"
    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_EMAIL = "account_email"
    private const val K_DISPLAY_NAME = "account_display_name"
    private const val K_DEVICE_ID = "device_id"

    /**
     * Uses the application context so that a passed Activity is not retained. Key names use
     * AES256-SIV, which is deterministic, so lookups by name still work. Values use AES256-GCM.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx.applicationContext,
            FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun accessToken(ctx: Context): String? = prefs(ctx).getString(K_ACCESS, null)
    fun refreshToken(ctx: Context): String? = prefs(ctx).getString(K_REFRESH, null)
    fun accountEmail(ctx: Context): String? = prefs(ctx).getString(K_EMAIL, null)
    fun displayName(ctx: Context): String? = prefs(ctx).getString(K_DISPLAY_NAME, null)

    /**
     * An access token alone does not count, and a blank refresh token reads as signed out.
     */
    fun isSignedIn(ctx: Context): Boolean = !refreshToken(ctx).isNullOrBlank()

    /**
     * apply writes to disk asynchronously, so the new values can be read at once but may not be
     * persisted yet.
     */
    fun saveTokens(ctx: Context, access: String, refresh: String) {
        prefs(ctx).edit()
            .putString(K_ACCESS, access)
            .putString(K_REFRESH, refresh)
            .apply()
    }

    fun saveAccount(ctx: Context, email: String, displayName: String?) {
        prefs(ctx).edit()
            .putString(K_EMAIL, email)
            .putString(K_DISPLAY_NAME, displayName)
            .apply()
    }

    /** Generates-once, persisted UUID identifying this app install. */
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        // On the first call, a random UUID is stored with apply and returned. Later calls return
        // that stored value.
        return p.getString(K_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            p.edit().putString(K_DEVICE_ID, it).apply()
        }
    }

    /** Sign out of the account: drop tokens and display metadata; the device id is kept. */
    fun clear(ctx: Context) {
        prefs(ctx).edit()
            .remove(K_ACCESS)
            .remove(K_REFRESH)
            .remove(K_EMAIL)
            .remove(K_DISPLAY_NAME)
            .apply()
    }
}
