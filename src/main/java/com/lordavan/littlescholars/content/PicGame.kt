package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/** One Picture Match puzzle and its items. */
data class PicGame(
    val id: String,
    val grade: String,
    val subject: String,
    val title: String,
    val titleUr: String?,
    val emoji: String,
    val items: List<PicItem>
) { fun titleL(l: Lang): String = pick(title, titleUr, l) }
