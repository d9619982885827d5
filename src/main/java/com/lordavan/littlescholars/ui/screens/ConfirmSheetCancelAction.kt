/*
 * Wraps a cancel callback as a function object that forwards each call unchanged.
 */
package com.lordavan.littlescholars.ui.screens

internal class ConfirmSheetCancelAction(
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCancel()
    }
}
