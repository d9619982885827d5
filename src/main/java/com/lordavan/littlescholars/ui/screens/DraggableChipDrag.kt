/*
 * Drag-move handler that adds each pointer movement onto a shared offset state and consumes the
 * change.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DraggableChipDrag(
    private val drag: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change consumed, so other handlers that check consumption skip it.
        change.consume()
        // Deltas add up: (3,0) then (2,5) gives (5,5).
        drag.value = drag.value + dragAmount
    }
}
