/*
 * Shared Compose building blocks for screens: a header bar painted with the current theme's hero
 * gradient, and a full-screen centered placeholder message. Both read theme or strings from
 * composition locals, so their look and text follow whatever the surrounding composition provides.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.RoundIconButton
import com.lordavan.littlescholars.ui.Space

/** Themed top bar with an optional back button, subtitle and trailing content. */
@Composable
fun TopBar(title: String,
           onBack: (() -> Unit)? = null,
           subtitle: String = "",
           trailing: (@Composable () -> Unit)? = null) {
    val t = LocalTheme.current
    // Modifier order matters: clip comes before background so the gradient gets the rounded bottom
    // corners, and statusBarsPadding comes after background so the gradient extends under the
    // status bar while the content sits below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
            .background(t.heroGradient)
            .statusBarsPadding()
            .padding(horizontal = Space.lg, vertical = Space.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer is added only together with the back button, so a bar without onBack has
            // no leading gap.
            if (onBack != null) {
                RoundIconButton("‹", onClick = onBack)
                Spacer(Modifier.width(Space.md))
            }
            // weight(1f) gives the title column all remaining width, which pushes any trailing
            // content to the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                // An empty subtitle leaves out the second Text entirely instead of reserving a
                // blank line.
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, color = Color.White.copy(alpha = .9f), fontSize = 13.sp)
                }
            }
            if (trailing != null) {
                Spacer(Modifier.width(Space.sm))
                trailing()
            }
        }
    }
}

/** Centered placeholder; uses the default coming-soon text when no label is given. */
@Composable
fun ComingSoon(label: String? = null) {
    // Only null falls back to the localized default; an explicitly passed empty string is kept and
    // shown as empty text.
    val text = label ?: LocalStrings.current.comingSoonDefault
    Column(
        Modifier.fillMaxSize().padding(Space.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🛠️", fontSize = 56.sp)
        Spacer(Modifier.height(Space.md))
        Text(text, color = Ink.muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center)
    }
}
