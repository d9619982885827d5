/*
 * A single shared function object that does nothing, for slots needing a no-argument callback.
 */
package com.lordavan.littlescholars.ui.screens

internal object ConfirmSheetNoop : () -> Unit {
    override fun invoke() {
    }
}
