/*
 * Holds one Picture Match item: its term, an optional termUr, an emoji and an svg picture.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class PicItem(
    val id: String,
    val term: String,
    val termUr: String?,
    val emoji: String,
    val svg: String
) { fun termL(l: Lang): String = pick(term, termUr, l) }
