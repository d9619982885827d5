package com.lordavan.littlescholars.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.content.ExCard
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.util.Speaker

// One explore card: tapping it toggles the answer, an optional fact and a read-aloud button.
@Composable
private fun ExploreCardItem(card: ExCard, lang: Lang, color: Color, speaker: Speaker) {
    // The open flag lives only while this card stays in composition; it is not saved, so a
    // recreated card starts collapsed.
    var open by remember { mutableStateOf(false) }
    val theme    = LocalTheme.current
    val cardShape = RoundedCornerShape(22.dp)
    // Modifier order matters here. Clipping comes before the background and the click so both the
    // fill and the ripple follow the rounded shape. The click comes before the padding so the
    // padded area is tappable too.
    Box(Modifier.fillMaxWidth()
        .clip(cardShape).background(theme.surface).border(1.dp, Ink.hairline, cardShape)
        .clickable { open = !open }.padding(Space.lg)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(color.copy(0.14f)), Alignment.Center) {
                    Text(card.emoji, fontSize = 26.sp)
                }
                Spacer(Modifier.width(Space.md))
                // The weight lets the text take the leftover width, which keeps the arrow at the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(card.termL(lang), color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    Text(card.qL(lang), color = Ink.muted, fontSize = 13.sp, lineHeight = 17.sp)
                }
                Text(if (open) "▴" else "▾", color = Ink.faint, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            AnimatedVisibility(visible = open) {
                Column {
                    Spacer(Modifier.height(Space.md))
                    Text(card.aL(lang), color = Ink.text, fontSize = 15.sp, lineHeight = 21.sp)
                    // Only a non-null fact adds the fact box and its spacer.
                    card.factL(lang)?.let {
                        Spacer(Modifier.height(Space.md))
                        Box(Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp)).background(theme.accentSoft)
                            .padding(Space.md)) {
                            Text(
                                (if (isUr(lang)) "💡 کیا آپ جانتے ہیں؟ " else "💡 Did you know? ") + it,
                                color = Ink.text, fontSize = 13.sp, lineHeight = 18.sp
                            )
                        }
                    }
                    Spacer(Modifier.height(Space.sm))
                    // This inner clickable takes the tap, so reading aloud does not also collapse
                    // the card. A corner value of 50 is a percentage, which makes a pill shape.
                    Box(Modifier.clip(RoundedCornerShape(50)).background(color.copy(0.12f))
                        .clickable { com.lordavan.littlescholars.ui.components.readAloud(speaker, card, lang) }
                        .padding(horizontal = 14.dp, vertical = 7.dp)) {
                        Text(if (isUr(lang)) "🔊 سنیں" else "🔊 Read to me",
                            color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
