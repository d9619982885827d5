/*
 * Checks that parseGeneratedDeck can pull a flashcard deck out of a model reply, whether the JSON
 * sits in a code fence or among prose. Braces and quotes inside strings must be handled, either
 * key spelling accepted and incomplete cards dropped, and an IllegalStateException raised when
 * nothing usable is left.
 */
package com.lordavan.littlescholars.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CardGenTest {
    @Test
    fun findsTheDeckInFencesAndProse() {
        val deck = GeneratedDeck("Sun", listOf(GenCard("What is {it}?", "A \"star\" }")))
        // The title " Sun " comes back trimmed, and the brace and escaped quote inside string
        // values must not end the object early.
        val json = """{"title":" Sun ","cards":[{"q":"What is {it}?","a":"A \"star\" }"}]}"""
        assertEquals(deck, parseGeneratedDeck("```json\n$json\n```"))
        // The trailing "{:" after the JSON must not be taken as part of the deck.
        assertEquals(deck, parseGeneratedDeck("Here you go: $json Hope it helps {:"))
    }

    @Test
    fun takesEitherKeysAndDropsHalfCards() {
        val deck = parseGeneratedDeck(
            """{"cards":[{"question":"Q1","answer":"A1"},{"q":"Q2","a":" "},"x",{"q":"Q3","question":"no","a":"A3"}]}"""
        )
        // No title gives "Flashcards". The blank answer and the non-object "x" are dropped, and
        // when both q and question are present, q is used.
        assertEquals(GeneratedDeck("Flashcards", listOf(GenCard("Q1", "A1"), GenCard("Q3", "A3"))), deck)
    }

    @Test
    fun nothingUsableIsAnError() {
        // In order: prose only, truncated JSON, no cards, a card without an answer, and invalid
        // JSON. Each one must throw.
        listOf("Sorry, I can't.", """{"title":"T","cards":[""", """{"title":"T"}""", """{"cards":[{"q":"only"}]}""", "{bad}")
            .forEach { assertThrows(it, IllegalStateException::class.java) { parseGeneratedDeck(it) } }
    }
}
