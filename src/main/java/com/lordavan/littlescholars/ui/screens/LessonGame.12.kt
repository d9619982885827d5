package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalTheme

// Private composables for answer options and number chips in the lesson game.
@Composable
private fun OptionButton(text: String, big: Boolean, state: OptState, onClick: () -> Unit) {
    val th = LocalTheme.current
    // Only Right and Wrong change the fill; Dim falls back to the plain surface like any other
    // state.
    val bg = when (state) { OptState.Right -> Ink.successSoft; OptState.Wrong -> Ink.errorSoft; OptState.Dim -> th.surface; else -> th.surface }
    val border = when (state) { OptState.Right -> Ink.success; OptState.Wrong -> Ink.error; else -> th.primary.copy(alpha = 0.25f) }
    // Clip comes before background and clickable so the fill and touch ripple follow the 18dp
    // corners. Padding comes after clickable, so the whole padded area is tappable. The click
    // stays live in every state.
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(bg).border(2.dp, border, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = if (big) 22.dp else 18.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Ink.text, fontSize = if (big) 26.sp else 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

@Composable
private fun NumberChip(text: String, state: OptState, onClick: () -> Unit) {
    val th = LocalTheme.current
    // Unlike OptionButton, Dim gets its own hairline fill, because a chip shows its state only
    // through fill color behind white text.
    val color = when (state) { OptState.Right -> Ink.success; OptState.Wrong -> Ink.error; OptState.Dim -> Ink.hairline; else -> th.primary }
    Box(
        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(color).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black) }
}
