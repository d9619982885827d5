/*
 * Flashcard: build() puts a blanked sentence on the front and its missing keyword on the back.
 */
package com.lordavan.littlescholars.homework

data class PCard(val front: String, val back: String, val emoji: String = "")
