package com.lordavan.littlescholars.ui.components

import com.lordavan.littlescholars.content.ExCard
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.screens.SpeakCardAction
import com.lordavan.littlescholars.util.Speaker

/** Reads an explore card's answer aloud in [lang]; a null speaker stays silent. */
internal fun readAloud(speaker: Speaker?, card: ExCard, lang: Lang) = SpeakCardAction(speaker, card, lang)()
