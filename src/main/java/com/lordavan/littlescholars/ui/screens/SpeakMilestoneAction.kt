/*
 * Reads the milestone's text for the current language aloud through the optional speaker.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.content.ExMilestone
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.util.Speaker

internal class SpeakMilestoneAction(
    private val speaker: Speaker?,
    private val milestone: ExMilestone,
    private val lang: Lang,
) : () -> Unit {
    /**
     * With no speaker the tap does nothing and never fails.
     */
    override fun invoke() { speaker?.speak(milestone.textL(lang)) }
}
