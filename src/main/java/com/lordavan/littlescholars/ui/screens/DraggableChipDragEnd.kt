/*
 * Drag-end handler: clears the dragging flag, reports the centre of the last recorded bounds to
 * onDrop, then resets the offset to zero.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class DraggableChipDragEnd(
    private val dragging: MutableState<Boolean>,
    private val bounds: MutableState<Rect?>,
    private val onDrop: (Offset) -> Unit,
    private val offset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        dragging.value = false
        val b = bounds.value
        // No drop is reported while bounds is still null.
        if (b != null) onDrop(b.center)
        offset.value = Offset.Zero
    }
}
