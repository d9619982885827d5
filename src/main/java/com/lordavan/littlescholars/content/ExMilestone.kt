/*
 * Holds one timeline entry whose title and text each have a base form and an optional Ur form,
 * chosen through pick.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class ExMilestone(
    val year: String,
    val emoji: String,
    val title: String,
    val titleUr: String?,
    val text: String,
    val textUr: String?
) {
    fun titleL(l: Lang): String = pick(title, titleUr, l)
    fun textL(l: Lang): String = pick(text, textUr, l)
}
