package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.content.ExCard
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.util.Speaker

// Reads the card aloud in the current language, if a speaker is available.
internal class SpeakCardAction(private val speaker: Speaker?, private val card: ExCard, private val lang: Lang) : () -> Unit {
    /**
     * A null speaker turns the tap into a silent no-op instead of an error.
     */
    override fun invoke() { speaker?.speak(card.aL(lang)) }
}
