package com.lordavan.littlescholars.data

/** A flashcard deck with its card count. */
data class Deck(val id: Long, val title: String, val ts: Long, val cardCount: Int = 0)
