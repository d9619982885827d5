/*
 * Groups a generated deck's title with its question-answer cards.
 */
package com.lordavan.littlescholars.ai

data class GeneratedDeck(val title: String, val cards: List<GenCard>)
