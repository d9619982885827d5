/*
 * Click handler that replaces the current screen with a Game for the same topic and tier.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen

internal class ResultScreenReplayGame(
    private val nav: Nav,
    private val topicId: String,
    private val tier: Int,
) : () -> Unit {
    /**
     * Both topicId and tier come from the constructor, so the replay repeats the finished round.
     */
    override operator fun invoke() = nav.replace(Screen.Game(topicId, tier))
}
