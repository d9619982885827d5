package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lordavan.littlescholars.homework.PCard

internal suspend fun swipeCardsAnswer(offsetX: Animatable<Float, AnimationVector1D>, top: Pair<PCard, Int>, onAnswer: (Boolean) -> Unit, queue: SnapshotStateList<Pair<PCard, Int>>, offsetY: Animatable<Float, AnimationVector1D>, firstSeen: MutableState<Set<String>>, flipped: MutableState<Boolean>) {
    // animateTo suspends until the card reaches 1600 to the right, so settling runs only after
    // this 220 ms slide ends.
    offsetX.animateTo(1600f, tween(220))
    settleSwipeCards(top, onAnswer, queue, offsetX, offsetY, firstSeen, flipped, true)
}

/**
 * After [top] has been flung off-screen: the first answer given for a card is reported through
 * [onAnswer]; a right swipe (knew it) drops the card, a left swipe puts it at the back of [queue]
 * for more practice. The offsets and flip are reset so the next card starts centred, face up.
 */
internal suspend fun settleSwipeCards(
    top: Pair<PCard, Int>,
    onAnswer: (Boolean) -> Unit,
    queue: SnapshotStateList<Pair<PCard, Int>>,
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
    firstSeen: MutableState<Set<String>>,
    flipped: MutableState<Boolean>,
    right: Boolean,
) {
    val key = top.second.toString()
    if (key !in firstSeen.value) {
        firstSeen.value = firstSeen.value + key
        onAnswer(right)
    }
    queue.remove(top)
    if (!right) queue.add(top)
    flipped.value = false
    offsetX.snapTo(0f)
    offsetY.snapTo(0f)
}
