package com.lordavan.littlescholars.engine

/** Scored outcome of one attempt. */
data class AttemptScore(
    val scorePct: Int,
    val stars: Int,
    val points: Int,
    val mastered: Boolean,
)
