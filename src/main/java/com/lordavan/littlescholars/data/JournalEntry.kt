package com.lordavan.littlescholars.data

/** A journaled event with its JSON payload. */
data class JournalEntry(
    val eventId: String,
    val childId: String?,
    val kind: String,
    val payloadJson: String, // JSON payload of the record
    val clientTs: Long,
)
