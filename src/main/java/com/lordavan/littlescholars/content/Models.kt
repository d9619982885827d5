package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * Curriculum data models. Urdu fields are nullable and shown only when
 * provided. Use pick() to choose per language.
 */

data class Module(val title: String, val titleUr: String?, val lessons: List<Lesson>)

/**
 * stepsUr, when present, is a separate list and is not checked to match steps in length.
 */
data class Lesson(
    val topicId: String,
    val moduleIndex: Int,
    val lessonIndex: Int,
    val title: String, val titleUr: String?,
    val concept: String, val conceptUr: String?,
    val `fun`: String, val funUr: String?,
    val steps: List<String>, val stepsUr: List<String>?,
    val example: String?, val exampleUr: String?,
    val analogy: String, val analogyUr: String?,
    val activity: Activity?
)

data class TopicsData(
    val version: Int, val language: String, val fallbackLanguage: String,
    val topics: List<Topic>
)

/** Pick the English or Urdu string for the active [Lang]. */
internal fun pick(en: String, ur: String?, lang: Lang): String =
    if (lang == Lang.UR && !ur.isNullOrBlank()) ur else en

fun typeName(a: Activity): String = when (a) {
    is Activity.Mcq -> "mcq"
    is Activity.TrueFalse -> "truefalse"
    is Activity.Spell -> "spell"
    is Activity.Match -> "match"
    is Activity.Count -> "count"
    is Activity.Order -> "order"
}
