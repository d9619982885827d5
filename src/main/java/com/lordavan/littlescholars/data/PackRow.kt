package com.lordavan.littlescholars.data

/** One pack row. */
data class PackRow(
    val id: Long,
    val title: String,
    val emoji: String,
    val subject: String,
    val source: String,
    val items: Int,
    val ts: Long,
)
