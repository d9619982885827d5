/*
 * Draws two Compose animations: a confetti burst and a scale pulse. Confetti builds its flakes
 * from a generator seeded by play, drives one shared 0-to-1 progress value over 2.3 s, and on each
 * frame maps that value per flake to position, spin and fade on a Canvas. rememberPulse springs an
 * Animatable from from to to on each key change and exposes it as State.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.sin
import kotlin.random.Random

// Cheap, dependency-free confetti: a Canvas that fires ~34 colored
// rectangles raining down over ~2.3s whenever [play] changes to a positive value.
@Composable
fun Confetti(play: Int, modifier: Modifier = Modifier, pieces: Int = 34) {
    val spec = LocalTheme.current
    val colors = remember(spec.id) { spec.tiles + listOf(spec.accent, spec.primary) }

    val flakes = remember(play) {
        // A fixed seed gives the same flake layout for the same play value, e.g. play 1 seeds
        // 7932.
        val rng = Random(play * 7919L + 13)
        List(pieces) {
            Flake(
                x = rng.nextFloat(),
                delay = .35f * rng.nextFloat(),
                drift = .25f * (rng.nextFloat() - .5f),
                size = 7f + rng.nextFloat() * 9f,
                spin = (rng.nextFloat() - .5f) * 900f,
                color = colors[rng.nextInt(colors.size)],
            )
        }
    }
    // Keyed on play, so each new value starts a fresh Animatable at 0.
    val t = remember(play) { Animatable(0f) }
    LaunchedEffect(play) {
        if (play > 0) t.animateTo(1f, tween(2300, easing = LinearEasing))
    }
    if (play == 0) return

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            flakes.forEach { f ->
                val prog = ((t.value - f.delay) / (1f - f.delay)).coerceIn(0f, 1f)
                // Flakes whose delay t has not yet passed are skipped, e.g. delay .2 at t .6 gives
                // prog .5.
                if (prog <= 0f) return@forEach
                // Runs from -30 to h+30, so each flake enters above the top edge and leaves below
                // the bottom edge.
                val yy = -30f + prog * (h + 60f)
                val xx = f.x * w + f.drift * w * prog + sin(prog * 9f) * 22f
                // Fades out over the last 34% of progress, e.g. prog .83 gives alpha .5.
                val alpha = if (prog > .66f) (1f - prog) / .34f else 1f
                rotate(degrees = f.spin * prog, pivot = Offset(xx, yy)) {
                    drawRect(
                        color = f.color.copy(alpha = alpha.coerceIn(0f, 1f)),
                        topLeft = Offset(xx, yy),
                        size = Size(f.size, f.size * 1.6f),
                    )
                }
            }
        }
    }
}

// A "pop in" scale animation that replays whenever [key] changes.
@Composable
fun rememberPulse(key: Any?, from: Float = .92f, to: Float = 1f): State<Float> {
    val a = remember(key) { Animatable(from) }
    LaunchedEffect(key) {
        // Snapping first makes a replay restart from the from value even after a finished run.
        a.snapTo(from)
        a.animateTo(to, spring(dampingRatio = .5f, stiffness = 200f))
    }
    return a.asState()
}
