/*
 * Flings the top card off the left edge, then settles it as a left swipe (right = false) through
 * the same helper the release handler uses.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lordavan.littlescholars.homework.PCard

internal suspend fun swipeCardsExitLeft(
    offsetX: Animatable<Float, AnimationVector1D>,
    top: Pair<PCard, Int>,
    onAnswer: (Boolean) -> Unit,
    queue: SnapshotStateList<Pair<PCard, Int>>,
    offsetY: Animatable<Float, AnimationVector1D>,
    firstSeen: MutableState<Set<String>>,
    flipped: MutableState<Boolean>,
) {
    // Animates x to -1600 over 220 ms, and settling waits until this suspend call returns.
    offsetX.animateTo(-1600f, tween(220))
    settleSwipeCards(top, onAnswer, queue, offsetX, offsetY, firstSeen, flipped, right = false)
}
