package com.lordavan.littlescholars.data

import androidx.compose.runtime.mutableIntStateOf

/** Shared change signal for the children list. */
object ChildrenBus {
    /** Bumped when the children change, so observers re-read them. */
    val revision = mutableIntStateOf(0)

    fun bump() {
        // Only the change matters, so observers re-read; the count itself carries no meaning.
        revision.intValue += 1
    }
}
