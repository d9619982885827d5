package com.lordavan.littlescholars

import com.lordavan.littlescholars.engine.TierSuggestion

/** Navigation destinations for the app. */
sealed class Screen {
    /** Returning-user account picker for choosing a kid profile. */
    object ChildPicker : Screen()
    /** Sign in to manage the kid accounts. */
    object SignIn : Screen()
    /** Account creation. */
    object SignUp : Screen()
    /** Adds another kid profile. */
    object AddChild : Screen()
    /**
     * Argument-free destinations are single shared objects.
     */
    object Home : Screen()
    data class Subjects(val grade: String) : Screen()
    /**
     * Grade is part of equality, so the same subject in another grade is a different destination.
     */
    data class Topics(val grade: String, val subject: String) : Screen()
    data class Lesson(val topicId: String) : Screen()
    /**
     * As a data class, Game destinations with the same topicId and tier compare equal.
     */
    data class Game(val topicId: String, val tier: Int) : Screen()
    /**
     * Only the score fields are required; missed and suggestion default to empty and None. Equal
     * field values make two results equal.
     */
    data class Result(
        val topicId: String,
        val tier: Int,
        val stars: Int,
        val pct: Int,
        val points: Int,
        /** Wrong question indices. */
        val missed: List<Int> = emptyList(),
        /** Tier suggestion for the outcome; none by default. */
        val suggestion: TierSuggestion = TierSuggestion.None,
    ) : Screen()
    object Settings : Screen()
    object Rewards : Screen()
    object Explore : Screen()
    data class ExploreTrack(val trackId: String) : Screen()
    /** Flashcards landing — the user's decks. */
    object Flashcards : Screen()
    /** Study mode — a session through one deck. */
    data class Study(val deckId: Long) : Screen()
    /** Picture-Match home. */
    object PictureMatch : Screen()
    /** Homework landing — the child's packs; one tap into a pack ([HomeworkPack]). */
    object Homework : Screen()
    /** One homework pack; [packId] identifies the pack. */
    data class HomeworkPack(val packId: Long) : Screen()
    /**
     * One homework game launched from a pack. [kind] is the homework game kind.
     */
    data class HomeworkGame(val packId: Long, val kind: String) : Screen()
}
