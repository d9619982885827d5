/*
 * Shared Compose building blocks that give every screen the same buttons, cards, labels, switchers
 * and busy spinner. Most of them read colours from LocalTheme, so a theme change recolours them on
 * recomposition, while Ink and Space supply fixed text colours and spacing. None holds state of
 * its own except PasswordField's visibility flag, which lives in remember and resets when the
 * field leaves the composition.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Colours of the maths games: right / wrong answers and a warm "selected" tint. */
val MathGreen = Color(0xFF43A047)
val MathRed = Color(0xFFE53935)
val Warm400 = Color(0xFFFFA726)

/**
 * Full-width rounded main action in the theme's primary colour; [secondary] paints it in the
 * accent colour instead.
 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
) {
    // The theme is read at composition, so the button follows whichever theme LocalTheme provides
    // above it. Disabled colours are left to ButtonDefaults.
    val t = LocalTheme.current
    // Caller modifiers come first, so in a Row with weight(1f) fillMaxWidth fills only that
    // weighted share; the delete confirm gets its two equal buttons this way.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) t.accent else t.primary,
            contentColor = Color.White,
        ),
    ) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** Quiet outlined action for second choices such as "Back" or "Sign up". */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val t = LocalTheme.current
    // Same 18 dp corners as BigButton, but 52 dp tall with a primary border at 40 percent alpha,
    // so it reads as the lesser choice beside it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.5.dp, t.primary.copy(alpha = 0.4f)),
    ) { Text(text, color = t.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

/** White rounded card with padding; tappable when [onClick] is given. */
@Composable
fun SoftCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalTheme.current
    // One shape serves the clip, the Surface and the border, so ripple, fill and outline share the
    // same 20 dp corners.
    val shape = RoundedCornerShape(20.dp)
    Surface(
        modifier = modifier.fillMaxWidth().clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = t.surface,
        border = BorderStroke(1.dp, Ink.hairline),
    ) {
        // Every card pads its content by Space.lg, so callers pass content without padding of
        // their own.
        Column(Modifier.padding(Space.lg), content = content)
    }
}

/** Small bold muted heading above a group of content. */
@Composable
fun SectionLabel(text: String) {
    // Vertical padding only, so the label lines up with the card edges in a column.
    Text(text, color = Ink.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = Space.xs))
}

/** Small rounded label with white text on [color]. */
@Composable
fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) is a percentage, so the ends stay fully round whatever the length of
    // the text.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(color)
            .padding(horizontal = Space.md, vertical = Space.xs),
    ) { Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/** Three stars, the first [stars] of them filled. */
@Composable
fun StarRow(stars: Int, size: Int = 20) {
    Row {
        // Always draws three glyphs. For example, stars = 2 gives ★★☆, any value above 3 fills all
        // three, and 0 or less fills none.
        for (i in 1..3) {
            Text(if (i <= stars) "★" else "☆", color = if (i <= stars) Color(0xFFFFB300) else Ink.faint,
                fontSize = size.sp)
        }
    }
}

/** Round translucent button showing an emoji or symbol, for use on the hero gradient. */
@Composable
fun RoundIconButton(emoji: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent, so the square is clipped to a circle.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.22f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(emoji, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}

/** Password input whose text is hidden until the eye toggle is tapped. */
@Composable
fun PasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    // Starts hidden each time the field enters the composition. The same flag is handed to the
    // toggle button and to its icon.
    val visible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = PasswordFieldToggle(visible)) { PasswordFieldIcon(visible) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** One selectable chip of a switcher row. */
@Composable
private fun SwitchChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A selected chip swaps its fill and border to the primary colour and its text to white. Other
    // chips keep the surface colour with a hairline border.
    val t = LocalTheme.current
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier.clip(shape)
            .background(if (selected) t.primary else t.surface)
            .border(1.5.dp, if (selected) t.primary else Ink.hairline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.md, vertical = Space.md),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) Color.White else Ink.text, fontSize = 15.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** One chip per theme in [ALL_THEMES]; the [current] one is highlighted. */
@Composable
fun ThemeSwitcherRow(current: ThemeSpec, onPick: (ThemeSpec) -> Unit) {
    // Each chip gets weight(1f), so all themes share the row width equally however long their
    // labels are.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Selection compares ids, so a ThemeSpec with the same id as current shows as selected
        // even when it is a different instance.
        ALL_THEMES.forEach { th ->
            SwitchChip("${th.emoji} ${th.label}", th.id == current.id, { onPick(th) }, Modifier.weight(1f))
        }
    }
}

/** English / Urdu chips; the [current] language is highlighted. */
@Composable
fun LangSwitcherRow(current: Lang, onPick: (Lang) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Each label is written in its own language's script, so either reader can find their chip
        // whatever language is current.
        SwitchChip("English", current == Lang.EN, { onPick(Lang.EN) }, Modifier.weight(1f))
        SwitchChip("اردو", current == Lang.UR, { onPick(Lang.UR) }, Modifier.weight(1f))
    }
}

/** Busy indicator in the theme colour with a message and a smaller line below it. */
@Composable
fun BrandSpinner(message: String, sub: String) {
    val t = LocalTheme.current
    Column(
        Modifier.fillMaxWidth().padding(Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = t.primary)
        Spacer(Modifier.height(Space.md))
        Text(message, color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // The second line is dropped when sub is empty, so callers pass an empty string to show
        // only the message.
        if (sub.isNotEmpty()) {
            Text(sub, color = Ink.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}
