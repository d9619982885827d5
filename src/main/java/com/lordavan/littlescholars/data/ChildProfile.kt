package com.lordavan.littlescholars.data

/** A child profile. */
data class ChildProfile(
    val id: String,
    val name: String,
    val avatar: String,
    val grade: String,
    val difficultyDefault: Int,
    val freeRoam: Boolean,
    val synced: Boolean,
)
