/*
 * Drag-start handler that only raises the dragging flag; the start position is ignored.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DraggableChipDragStart(
    private val dragging: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(start: Offset) {
        dragging.value = true
    }
}
