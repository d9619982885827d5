/*
 * Wraps a confirm callback as a function object that forwards each call unchanged.
 */
package com.lordavan.littlescholars.ui.screens

internal class ConfirmSheetConfirmAction(
    private val onConfirm: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onConfirm()
    }
}
