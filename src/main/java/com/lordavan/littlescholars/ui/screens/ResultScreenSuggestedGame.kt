package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.engine.TierSuggestion

internal class ResultScreenSuggestedGame(
    private val nav: Nav,
    private val topicId: String,
    private val suggestion: TierSuggestion,
) : () -> Unit {
    override operator fun invoke() {
        // The cast throws unless suggestion is TierSuggestion.Change, so attach this handler only
        // then.
        nav.replace(Screen.Game(topicId, (suggestion as TierSuggestion.Change).tier))
    }
}
