package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.localLang

// Track colours by name; unknown names fall back to violet.
private val EX_COLORS = mapOf("violet" to Color(0xFF6D3BF5), "sky" to Color(0xFF2FA8E8), "mint" to Color(0xFF22B07D),
    "coral" to Color(0xFFEF5D5D), "sun" to Color(0xFFE9A21B), "grape" to Color(0xFF3B2A8C))
/**
 * The lookup never returns null because "violet" is a key of EX_COLORS; dropping that entry would
 * make the !! throw for unknown names.
 */
private fun exColor(c: String) = EX_COLORS[c] ?: EX_COLORS["violet"]!!
/**
 * Scales each channel to 62% and forces full opacity, so violet's red 0x6D (109) becomes about
 * 67.6 of 255.
 */
private fun Color.darker() = Color(red * .62f, green * .62f, blue * .62f, 1f)
private fun Lang.isUr() = this == Lang.UR

// ── Hub: the chapters in a vertical scrolling timeline ───────────────
@Composable fun ExploreHubScreen(nav: Nav) {
    val l = localLang.current
    // The value is unused, but reading intValue subscribes this screen to repo changes; removing
    // the read stops the hub from refreshing.
    @Suppress("UNUSED_VARIABLE") val rev = ExploreRepo.revision.intValue   // recompose when the repo changes
    val tracks = ExploreRepo.tracks()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        TopBar(if (l.isUr()) "ٹیکنالوجی کی سیر 🚀" else "Explore Tech 🚀",
            { nav.back() }, if (l.isUr()) "کمپیوٹر · انٹرنیٹ · AI" else "Computers · The Internet · AI")
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {

            Text(if (l.isUr()) "پہلے کمپیوٹر سے لے کر AI تک ایک مزے دار سفر — قدم بہ قدم سیکھیں، ٹیپ کریں اور کوئز کھیلیں!"
                else "A fun journey from the very first computer to AI — learn step by step, tap the cards and play quizzes!",
                fontSize = 14.sp, color = Ink.muted)
            Spacer(Modifier.height(Space.sm))

            // Chapter cards; tapping one opens its track.
            tracks.forEachIndexed { index, t ->
                val c = exColor(t.color)
                // Clip comes before background and clickable so the gradient and the tap ripple
                // both follow the rounded corners; clickable before padding makes the padded area
                // tappable too.
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp))
                    .background(Brush.linearGradient(listOf(c, c.darker())))
                    .clickable { nav.go(Screen.ExploreTrack(t.id)) }.padding(Space.lg)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp))
                            .background(Color.White.copy(.18f)), contentAlignment = Alignment.Center) {
                            Text(t.emoji, fontSize = 34.sp) }
                        Spacer(Modifier.width(Space.md))
                        // The weight lets the text take the leftover width, keeping the chevron
                        // pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            // Numbering follows list position, not the track id, so the first card
                            // reads "Part 1".
                            Text("${if (l.isUr()) "حصہ" else "Part"} ${index + 1}", fontSize = 11.sp,
                                fontWeight = FontWeight.Bold, color = Color.White.copy(.85f))
                            Text(t.titleL(l), fontSize = 20.sp, fontWeight = FontWeight.Black, color = Color.White)
                            // A null tagline adds no line at all.
                            t.taglineL(l)?.let { Text(it, fontSize = 13.sp, lineHeight = 17.sp,
                                color = Color.White.copy(.9f)) }
                        }
                        Text("›", fontSize = 30.sp, fontWeight = FontWeight.Black, color = Color.White)
                    }
                }
                // An arrow between chapters, except after the last one.
                if (index < tracks.lastIndex) {
                    Text("↓", color = Ink.faint, fontSize = 20.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth())
                }
            }
            Spacer(Modifier.height(Space.xxl))
        }
    }
}
