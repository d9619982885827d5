package com.lordavan.littlescholars.engine

/** Result of a question draw. */
data class DrawResult(
    val questions: List<DrawnQuestion>,
    val seed: Int,
    val tier: Int,
    val attemptNo: Int,
)
