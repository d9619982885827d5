package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.ExQuiz
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.ui.LocalTheme

private fun award(store: Store?, quiz: List<ExQuiz>, game: String, catId: String, scoreRef: MutableState<Int>) {
    // Without a store nothing is recorded.
    if (store == null) return
    // Integer percent, truncated: 7 of 9 gives 77. An empty quiz scores 0 instead of dividing by
    // zero.
    val pct = if (quiz.isNotEmpty()) scoreRef.value * 100 / quiz.size else 0
    // Every finished round earns at least one star, even at 0%.
    val stars = when { pct >= 90 -> 3; pct >= 60 -> 2; else -> 1 }
    val now = System.currentTimeMillis()
    store.saveTopicResult("explore_${game}_$catId", stars, pct, now)
    store.awardBadge("tech_explorer", now)
    // Whole days since the epoch in UTC (86,400,000 ms per day), so the streak day rolls over at
    // UTC midnight, not local midnight.
    store.bumpStreak(now / 86_400_000L)
}

@Composable
private fun RoundIconButtonTinted2(emoji: String, onClick: () -> Unit) {
    val t = LocalTheme.current
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(50))
            .background(t.primary.copy(alpha = 0.12f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = 18.sp) }
}
