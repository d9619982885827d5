/*
 * Decides what happens when a swipe-card drag ends, reading the horizontal offset that the drag
 * handler built up. Beyond swipeThreshold in either direction, the card animates off-screen and is
 * settled with its direction. Otherwise both offsets spring back to zero.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavan.littlescholars.homework.PCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeCardsRelease(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val swipeThreshold: Float,
    private val scope: CoroutineScope,
    private val top: Pair<PCard, Int>,
    private val onAnswer: (Boolean) -> Unit,
    private val queue: SnapshotStateList<Pair<PCard, Int>>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val firstSeen: MutableState<Set<String>>,
    private val flipped: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val x = offsetX.value
        // With a threshold of 300, x = -350 swipes left (right = false), while x = 120 springs
        // back.
        if (kotlin.math.abs(x) > swipeThreshold) {
            // Past the threshold: fling the card off-screen, then record the answer by direction.
            scope.launch {
                // x is captured before launching, so the direction stays fixed even while this
                // animation changes offsetX.
                offsetX.animateTo(if (x > 0) 1600f else -1600f, tween(240))
                settleSwipeCards(
                    top = top,
                    onAnswer = onAnswer,
                    queue = queue,
                    offsetX = offsetX,
                    offsetY = offsetY,
                    firstSeen = firstSeen,
                    flipped = flipped,
                    right = x > 0,
                )
            }
        } else {
            // Not far enough: spring the card back to the centre.
            scope.launch {
                // The two springs run one after the other, so y only starts returning once x has
                // settled.
                offsetX.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
                offsetY.animateTo(0f, spring(Spring.DampingRatioMediumBouncy))
            }
        }
    }
}
