package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/** A unit/module: a group of topics with a title and an optional objective. */
data class ModuleInfo(
    val id: String,
    val title: String,
    val titleUr: String?,
    val objective: String?,
    val objectiveUr: String?,
    val topicIds: List<String>
) {
    fun titleL(lang: Lang): String = pick(title, titleUr, lang)
    /**
     * Urdu is used only when non-blank; otherwise the English objective, and a blank one becomes
     * null.
     */
    fun objectiveL(lang: Lang): String? = if (lang == Lang.UR && !objectiveUr.isNullOrBlank()) objectiveUr else objective?.takeIf { it.isNotBlank() }
}
