package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lordavan.littlescholars.homework.PCard

internal suspend fun swipeCardsAnswer(offX: Animatable<Float, AnimationVector1D>, top: Pair<PCard, Int>, onAnswer: (Boolean) -> Unit, queue: SnapshotStateList<Pair<PCard, Int>>, offY: Animatable<Float, AnimationVector1D>, firstShown: MutableState<Set<String>>, revealed: MutableState<Boolean>) {
    // animateTo suspends until the card reaches 1600 to the right, so settling runs only after
    // this 220 ms slide ends.
    offX.animateTo(1600f, tween(220))
    settleSwipeCards(top, onAnswer, queue, offX, offY, firstShown, revealed, true)
}
