/*
 * Reads and writes five values in the Context's DataStore. Each getter suspends until it gets the
 * first snapshot from the data flow. Each setter runs one edit transaction. When a key was never
 * written, theme and lang return null, childName and contentVersion return an empty string, and
 * ttsEnabled returns true.
 */
package com.lordavan.littlescholars.util

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** Typed accessors over the shared DataStore. */
object Prefs {
    private val THEME = stringPreferencesKey("theme")
    private val LANG = stringPreferencesKey("language")
    private val CHILD = stringPreferencesKey("child_name")
    private val TTS = booleanPreferencesKey("tts_enabled")
    private val CONTENT_VER = stringPreferencesKey("content_version")

    /**
     * first() reads one current snapshot instead of observing it, so callers see later changes
     * only by calling again.
     */
    suspend fun theme(ctx: Context) = ctx.dataStore.data.first()[THEME]
    /**
     * edit suspends until the new value has been written.
     */
    suspend fun setTheme(ctx: Context, id: String) { ctx.dataStore.edit { it[THEME] = id } }

    suspend fun lang(ctx: Context) = ctx.dataStore.data.first()[LANG]
    suspend fun setLang(ctx: Context, id: String) { ctx.dataStore.edit { it[LANG] = id } }

    suspend fun childName(ctx: Context) = ctx.dataStore.data.first()[CHILD] ?: ""
    suspend fun setChildName(ctx: Context, name: String) { ctx.dataStore.edit { it[CHILD] = name } }

    /**
     * An absent key counts as enabled, so speech stays on until setTts(false) is stored.
     */
    suspend fun ttsEnabled(ctx: Context) = ctx.dataStore.data.first()[TTS] ?: true
    suspend fun setTts(ctx: Context, on: Boolean) { ctx.dataStore.edit { it[TTS] = on } }

    suspend fun contentVersion(ctx: Context) = ctx.dataStore.data.first()[CONTENT_VER] ?: ""
    suspend fun setContentVersion(ctx: Context, v: String) { ctx.dataStore.edit { it[CONTENT_VER] = v } }
}
