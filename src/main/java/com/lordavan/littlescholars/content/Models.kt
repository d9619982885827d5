package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * Curriculum data models. Urdu fields are nullable and shown only when
 * provided. Use pick() to choose per language.
 */

data class Topic(
    val id: String, val title: String, val titleUr: String?,
    val icon: String, val summary: String, val summaryUr: String?,
    val modules: List<Module>
)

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

/**
 * Sealed, so the when in typeName needs no else, and a new subclass fails to compile until it gets
 * a branch there.
 */
sealed class Activity {
    data class Mcq(
        val q: String, val qUr: String?,
        val options: List<String>, val optionsUr: List<String>?,
        val answer: Int
    ) : Activity()

    data class TrueFalse(
        val statement: String, val statementUr: String?, val answer: Boolean
    ) : Activity()

    data class Spell(val emoji: String, val word: String, val wordUr: String?) : Activity()

    /**
     * pairsUr is a separate list; its length is not checked against pairs.
     */
    data class Match(
        val pairs: List<Pair<String, String>>, val pairsUr: List<Pair<String, String>>?
    ) : Activity()

    data class Count(
        val q: String, val qUr: String?,
        val options: List<Int>, val answer: Int,
        val emoji: String?
    ) : Activity()

    /**
     * itemsUr is likewise an independent list beside items.
     */
    data class Order(
        val q: String, val qUr: String?,
        val items: List<String>, val itemsUr: List<String>?
    ) : Activity()
}

/** Pick the English or Urdu string for the active [Lang]. */
internal fun pick(en: String, ur: String?, lang: Lang): String =
    if (lang == Lang.UR && !ur.isNullOrBlank()) ur else en

fun Activity.typeName(): String = when (this) {
    is Activity.Mcq -> "mcq"
    is Activity.TrueFalse -> "truefalse"
    is Activity.Spell -> "spell"
    is Activity.Match -> "match"
    is Activity.Count -> "count"
    is Activity.Order -> "order"
}
