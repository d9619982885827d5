/*
 * Describes a grade; nameL returns nameUr for Urdu when non-blank, else name.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class Grade(
    val id: String, val name: String, val nameUr: String,
    val short: String, val emoji: String
) { fun nameL(lang: Lang) = pick(name, nameUr, lang) }
