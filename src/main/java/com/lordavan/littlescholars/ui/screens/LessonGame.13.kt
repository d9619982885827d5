package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.localTheme

// LetterChip and MatchChip draw a tappable label in a rounded box.
@Composable
private fun LetterChip(text: String, enabled: Boolean, onClick: () -> Unit) {
    val spec = localTheme.current
    // Order matters: clip comes before background so the fill is rounded, and clickable comes
    // before padding so the whole chip, padding included, takes taps. It is never smaller than
    // 54dp square, and when disabled it ignores taps.
    val modifier = Modifier
        .heightIn(min = 54.dp)
        .widthIn(min = 54.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(if (enabled) spec.accent else Ink.hairline)
        .clickable(enabled = enabled) { onClick() }
        .padding(horizontal = 16.dp, vertical = 12.dp)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            color = if (enabled) Ink.text else Ink.faint
        )
    }
}

@Composable
private fun MatchChip(text: String, selected: Boolean, done: Boolean, onClick: () -> Unit) {
    val spec = localTheme.current
    // done is checked before selected, so a finished chip keeps its success colours even while
    // selected.
    val bg = when {
        done -> Ink.successSoft
        selected -> spec.primary.copy(alpha = 0.18f)
        else -> spec.surface
    }
    val border = when {
        done -> Ink.success
        selected -> spec.primary
        else -> Ink.hairline
    }
    // The border reuses the clip shape so the outline follows the corners. Taps still reach
    // onClick after done.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(bg)
        .border(2.dp, border, RoundedCornerShape(16.dp))
        .clickable { onClick() }
        .padding(14.dp)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = Ink.text,
            textAlign = TextAlign.Center
        )
    }
}
