package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * A unit of curriculum with its activities.
 */
data class Topic(
    val id: String,
    val grade: String,
    val subject: String,
    val title: String,
    val titleUr: String?,
    val note: String,
    val noteUr: String?,
    val activities: List<Activity>,
    /** Optional fact about this topic; topics without one just omit it. */
    val fact: String? = null,
    val factUr: String? = null,
    /** Optional module and lesson numbers; null when not set. */
    val module: Int? = null,
    val lesson: Int? = null,
    /** What this lesson is trying to teach, in one line. */
    val objective: String? = null,
    val objectiveUr: String? = null
) {
    fun titleL(lang: Lang) = pick(title, titleUr, lang)
    fun noteL(lang: Lang) = pick(note, noteUr, lang)
    /**
     * Urdu is used only for Lang.UR and only when non-blank; otherwise it falls back to fact, and
     * a blank fact gives null.
     */
    fun factL(lang: Lang) = (if (lang == Lang.UR) factUr?.takeIf { it.isNotBlank() } else null)
        ?: fact?.takeIf { it.isNotBlank() }
    /**
     * Same fallback as factL: blank text counts as absent.
     */
    fun objectiveL(lang: Lang) = (if (lang == Lang.UR) objectiveUr?.takeIf { it.isNotBlank() } else null)
        ?: objective?.takeIf { it.isNotBlank() }
}
