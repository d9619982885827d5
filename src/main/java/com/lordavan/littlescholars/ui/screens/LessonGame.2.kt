package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.Course
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.Space

@Composable
private fun TierCard(
    tier: Int, title: String, sub: String, selected: Boolean,
    available: Boolean, onClick: () -> Unit,
) {
    val spec = LocalTheme.current
    val bg = when {
        !available -> Ink.hairline.copy(alpha = 0.4f) // greyed out
        selected -> spec.primary.copy(alpha = 0.14f)
        else -> spec.surface
    }
    // A selected but unavailable card keeps the plain hairline border, matching its greyed
    // background.
    val border = if (selected && available) spec.primary else Ink.hairline
    // Clicks are disabled when unavailable, so onClick never fires for greyed cards.
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(bg)
            .border(2.dp, border, RoundedCornerShape(18.dp))
            .clickable(enabled = available) { onClick() }
            .padding(Space.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = if (available) Ink.text else Ink.faint,
                    fontSize = 16.sp, fontWeight = FontWeight.Black,
                )
                Text(if (available) sub else "\u2014", color = Ink.muted, fontSize = 12.sp)
            }
            if (selected && available) Pill("\u2713", spec.primary)
        }
    }
}

/** A lesson is unlocked if: it is the first lesson of the first module, its predecessor
 *  in the same module has a star, or it opens a module whose previous module is empty or
 *  has at least 60% of its lessons starred. Lessons not found in the course are unlocked. */
private fun isLessonUnlocked(course: Course, topicId: String, starsOf: (String) -> Int): Boolean {
    // The first module listing topicId decides; later duplicates are never checked.
    for ((mi, m) in course.modules.withIndex()) {
        val ti = m.topicIds.indexOf(topicId)
        if (ti >= 0) {
            if (mi == 0 && ti == 0) return true
            // Only the direct predecessor's stars count, not earlier lessons.
            if (ti > 0) return starsOf(m.topicIds[ti - 1]) >= 1
            // Only reached when ti is 0 and mi is above 0, so mi - 1 is always a valid index.
            val prev = course.modules[mi - 1]
            // Also keeps the ratio below from dividing by zero.
            if (prev.topicIds.isEmpty()) return true
            val passed = prev.topicIds.count { starsOf(it) >= 1 }.toDouble() / prev.topicIds.size
            return passed >= 0.6
        }
    }
    return true
}
