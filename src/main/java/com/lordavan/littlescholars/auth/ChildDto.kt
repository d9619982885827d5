package com.lordavan.littlescholars.auth

/** A child account owned by the logged-in parent. */
data class ChildDto(
    val id: String,
    val name: String,
    val avatar: String,
    val grade: String,
    val difficultyDefault: Int,
    val freeRoam: Boolean,
)
