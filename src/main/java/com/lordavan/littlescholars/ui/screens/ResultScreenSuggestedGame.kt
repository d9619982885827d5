/*
 * Click handler that replaces the current screen with a Game for the same topic, using the tier
 * carried by the suggested change.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.engine.TierSuggestion

internal class ResultScreenSuggestedGame(
    private val nav: Nav,
    private val topicId: String,
    private val suggestion: TierSuggestion.Change,
) : () -> Unit {
    override operator fun invoke() {
        // Only the tier changes; topicId stays the one just played.
        nav.replace(Screen.Game(topicId, suggestion.tier))
    }
}
