/*
 * One quiz question with its options and an answer index.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class ExQuiz(
    val q: String,
    val qUr: String?,
    val options: List<String>,
    val optionsUr: List<String>?,
    val answer: Int            // index into options
) {
    fun qL(l: Lang): String = pick(q, qUr, l)
    /**
     * Ur options are used only when their size matches options, so answer points at the same
     * choice in either list.
     */
    fun optionsL(l: Lang): List<String> =
        if (l == Lang.UR && optionsUr != null && optionsUr.size == options.size) optionsUr else options
}
