package com.lordavan.littlescholars

import androidx.compose.runtime.Composable

/**
 * Composable lambda that renders the app's root content.
 */
internal object ComposableSingletons {
    /**
     * Held in an object so every use shares one lambda instance.
     */
    val rootContent: @Composable () -> Unit = { AppRoot() }
}
