/*
 * Supplies a root composable wrapper that emits its content directly, adding no state or layout of
 * its own.
 */
package com.lordavan.littlescholars.util

import androidx.compose.runtime.Composable

/**
 * Wraps the app's content at the root. No update check is made, so the content is always shown.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    content()
}
