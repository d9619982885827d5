/*
 * Cancel handler: clears the dragging flag and snaps the offset back to zero, without reporting
 * any drop.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DraggableChipDragCancel(
    private val dragging: MutableState<Boolean>,
    private val offset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = false
        offset.value = Offset.Zero
    }
}
