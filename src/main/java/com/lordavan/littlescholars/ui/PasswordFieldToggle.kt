/*
 * Wraps a visibility flag as a callback that inverts it per call.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.runtime.MutableState

internal class PasswordFieldToggle(val visible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        visible.value = !visible.value
    }
}
