/*
 * One true-or-false statement s, its right answer and the reason why.
 */
package com.lordavan.littlescholars.homework

data class PTrueFalse(val s: String, val answer: Boolean, val why: String)
