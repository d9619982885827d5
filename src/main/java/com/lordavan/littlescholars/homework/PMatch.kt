/*
 * One matching pair: a term on the left, its definition on the right.
 */
package com.lordavan.littlescholars.homework

data class PMatch(val left: String, val right: String, val emoji: String = "")
