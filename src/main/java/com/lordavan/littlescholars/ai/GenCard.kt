/*
 * Holds one generated flashcard's question and answer text.
 */
package com.lordavan.littlescholars.ai

data class GenCard(val q: String, val a: String)
