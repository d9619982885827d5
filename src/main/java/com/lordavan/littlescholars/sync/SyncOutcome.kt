package com.lordavan.littlescholars.sync

// ---------------------------------------------------------------------------
// Public types
// ---------------------------------------------------------------------------

data class SyncOutcome(val ok: Boolean, val detail: String? = null)
