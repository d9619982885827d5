/*
 * Multiple-choice question; answer is the index of the correct entry in options.
 */
package com.lordavan.littlescholars.homework

data class PQuiz(val q: String, val options: List<String>, val answer: Int, val why: String = "")
