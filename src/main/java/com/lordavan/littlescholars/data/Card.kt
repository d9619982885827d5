/*
 * Holds one flashcard's question and answer, tied to a deck through deckId.
 */
package com.lordavan.littlescholars.data

/**
 * Both id and deckId default to 0 when omitted.
 */
data class Card(val id: Long = 0, val deckId: Long = 0, val question: String, val answer: String)
