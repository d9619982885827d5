/*
 * Wraps the system text-to-speech engine for the app, shared through a composition local that is
 * null by default. The engine starts in the constructor and reports through a callback, which sets
 * ready and applies the current language. Every speaking call passes through speak, which checks
 * enabled and ready first. praise and encourage switch the language before speaking, and shutdown
 * clears ready so that later calls speak nothing.
 */
package com.lordavan.littlescholars.util

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** The app's speaker; null when none is provided, and readers then stay silent. */
val LocalSpeaker = staticCompositionLocalOf<Speaker?> { null }

/**
 * Reads text aloud with the system text-to-speech engine. Nothing is spoken while [enabled] is
 * false or before the engine has finished starting.
 */
class Speaker(ctx: Context) {
    /**
     * Set only by the engine's start-up callback and cleared by shutdown; while false, speak, stop
     * and language changes do nothing.
     */
    private var ready = false

    /** Speech on/off, from the read-aloud setting. */
    var enabled: Boolean = true

    /** "ur" speaks Urdu; anything else speaks English. */
    var lang: String = "en"
        set(value) { field = value; if (ready) applyLang() }

    // Null only while the constructor runs; an engine reporting ready that early gets its
    // language from the init block below.
    private var tts: TextToSpeech? = null

    init {
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) applyLang()
        }
        if (ready) applyLang()
    }

    /**
     * Only "ur" selects Urdu for Pakistan; every other tag, including unknown ones, falls back to
     * US English.
     */
    private fun localeOf(tag: String): Locale = if (tag == "ur") Locale("ur", "PK") else Locale.US

    private fun applyLang() { tts?.setLanguage(localeOf(lang)) }

    /** Speaks [text], cutting off whatever was being said. */
    fun speak(text: String) {
        if (!enabled || !ready || text.isBlank()) return
        // QUEUE_FLUSH drops anything still being spoken; the nanoTime suffix gives each utterance
        // its own id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ls-${System.nanoTime()}")
    }

    /** Speaks a praise [text] in the language [langTag] ("en" / "ur"). */
    fun praise(text: String, langTag: String) {
        // Assigning through the setter applies the new locale before speaking, but only when the
        // engine is ready.
        if (langTag != lang) lang = langTag
        speak(text)
    }

    /** Speaks a short "try again" encouragement in the language [langTag] ("en" / "ur"). */
    fun encourage(langTag: String) {
        if (langTag != lang) lang = langTag
        speak(if (langTag == "ur") "کوئی بات نہیں، دوبارہ کوشش کریں!" else "Nice try! Have another go!")
    }

    /** Stops anything being spoken. */
    fun stop() {
        if (ready) tts?.stop()
    }

    /** Releases the engine; the speaker must not be used afterwards. */
    fun shutdown() {
        // Cleared first, so any speak or stop call afterwards returns without touching the
        // released engine.
        ready = false
        tts?.shutdown()
    }
}
