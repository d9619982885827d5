/*
 * Holds a level's cards, quiz and text in two languages.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class ExLevel(
    val id: String,
    val label: String,
    val labelUr: String?,
    val blurb: String?,
    val blurbUr: String?,
    val cards: List<ExCard>,
    val quiz: List<ExQuiz>
) {
    fun labelL(l: Lang): String = pick(label, labelUr, l)
    /**
     * Under Lang.UR a null or blank blurbUr falls back to blurb, which may itself be null.
     */
    fun blurbL(l: Lang): String? = if (l == Lang.UR && !blurbUr.isNullOrBlank()) blurbUr else blurb
}
