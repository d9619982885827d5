/*
 * Describes one top-level subject: its id, name, nameUr and emoji.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/** A top-level subject. */
data class Subject(val id: String, val name: String, val nameUr: String, val emoji: String) {
    fun nameL(lang: Lang): String = pick(name, nameUr, lang)
}
