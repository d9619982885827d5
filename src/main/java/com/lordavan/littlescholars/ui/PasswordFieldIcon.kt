/*
 * Draws the eye icon for a password field from a shared visibility flag, which PasswordFieldToggle
 * inverts.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Reads visible.value during composition, so each flip recomposes this icon with the opposite
 * glyph and accessibility label.
 */
@Composable
internal fun PasswordFieldIcon(visible: MutableState<Boolean>) {
    Icon(
        if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (visible.value) "Hide password" else "Show password",
    )
}
