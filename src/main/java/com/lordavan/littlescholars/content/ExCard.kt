/*
 * Holds one flashcard's text with optional Urdu-field variants; each L accessor picks the field
 * matching a given Lang.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/** One flashcard in an Explore Together track. */
data class ExCard(
    val emoji: String,
    val term: String,
    val termUr: String?,
    val q: String,
    val qUr: String?,
    val a: String,
    val aUr: String?,
    val fact: String?,
    val factUr: String?,
) {
    fun termL(l: Lang) = pick(term, termUr, l)
    fun qL(l: Lang) = pick(q, qUr, l)
    fun aL(l: Lang) = pick(a, aUr, l)
    /**
     * Returns factUr only for Lang.UR with non-blank factUr; otherwise fact, which may be null.
     */
    fun factL(l: Lang) = if (l == Lang.UR && !factUr.isNullOrBlank()) factUr else fact
}
