/*
 * One spelling round: the word to build, its clue and an emoji.
 */
package com.lordavan.littlescholars.homework

data class PSpell(val word: String, val clue: String, val emoji: String)
