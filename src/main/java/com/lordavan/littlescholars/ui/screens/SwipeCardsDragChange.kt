/*
 * Handles each drag event on a swipe card by consuming the pointer change and, in a coroutine,
 * snapping both offsets by the drag delta.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeCardsDragChange(
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        // Consuming stops other pointer handlers from acting on this drag too.
        change.consume()
        scope.launch {
            // snapTo jumps without animating, so a drag of (10, 20) adds 10 to x and 8 to y.
            offsetX.snapTo(offsetX.value + drag.x)
            // Vertical movement follows the finger only partially.
            offsetY.snapTo(offsetY.value + drag.y * 0.4f)
        }
    }
}
