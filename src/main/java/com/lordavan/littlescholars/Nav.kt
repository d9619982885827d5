package com.lordavan.littlescholars

import androidx.compose.runtime.mutableStateListOf

/**
 * Lightweight stack-based navigation for the whole app. Screens push their own
 * next screen; back pops one level.
 */
class Nav {
    /**
     * Seeded with Home; back and home never remove the last entry, so current never reads an empty
     * list.
     */
    val stack = mutableStateListOf<Screen>(Screen.Home)

    val current: Screen get() = stack.last()

    fun go(s: Screen) { stack.add(s) }
    fun back() { if (stack.size > 1) stack.removeAt(stack.size - 1) }
    fun home() { while (stack.size > 1) stack.removeAt(stack.size - 1) }
    /** Opens the stars & badges screen. */
    fun openRewards() { go(Screen.Rewards) }

    /** Swap the current screen in place. */
    fun replace(s: Screen) { stack[stack.size - 1] = s }
}
