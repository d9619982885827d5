/*
 * Lists the picture games and, once one is picked, plays it as a fixed sequence of steps built by
 * pictureMatchSteps: one matching step, then alternating find-the-picture and find-the-word
 * questions. PictureMatchScreen keeps the chosen game in state, and clearing it brings back the
 * list. PictureMatchGame keeps a round counter and a step index; each step calls back when it is
 * solved, which moves the index on. FindStep and MatchStep keep their own answer state, keyed to
 * their target or step, so it resets as the index moves. Pictures are drawn from each item's svg
 * text, and right answers in FindStep are spoken when a speaker is provided.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.content.PicGame
import com.lordavan.littlescholars.content.PicItem
import com.lordavan.littlescholars.content.PictureMatchRepo
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.util.LocalSpeaker

/** A game's steps: one match of up to four pictures, then each item as find-the-picture or find-the-word. */
internal fun pictureMatchSteps(game: PicGame): List<PmStep> {
    // Shuffling once up front means the Match step gets a random four and the picture/word
    // alternation falls on different items each round.
    val items = game.items.shuffled()
    // Up to two other items plus the target, shuffled so the right answer's position varies; a
    // game of 2 items gives only 2 options and a game of 1 gives only the target, since take(2)
    // stops short.
    fun optionsFor(target: PicItem) = (items.filter { it != target }.shuffled().take(2) + target).shuffled()
    // The Match step is always first, with at most four items; e.g. 6 items give 1 + 6 = 7 steps,
    // where shuffled positions 0, 2 and 4 are find-the-picture and 1, 3 and 5 are find-the-word.
    return listOf(PmStep.Match(items.take(4))) + items.mapIndexed { i, it ->
        if (i % 2 == 0) PmStep.FindPicture(it, optionsFor(it)) else PmStep.FindWord(it, optionsFor(it))
    }
}

/** Picture Match: the games list, then a game played step by step to its finish. */
@Composable
fun PictureMatchScreen(nav: Nav) {
    val s = LocalStrings.current
    val ur = LocalLang.current == Lang.UR
    // Null while the games list is showing; set by tapping a card and cleared by back or by the
    // game's done button.
    var game by remember { mutableStateOf<PicGame?>(null) }
    // A plain local copy of the delegated state, so the null checks below can smart-cast it.
    val current = game
    PictureMatchRepo.revision.intValue // recompose when the repo reloads
    Column(Modifier.fillMaxSize()) {
        TopBar(current?.titleL(LocalLang.current) ?: if (ur) "تصویر ملائیں" else "Picture Match",
            onBack = { if (current != null) game = null else nav.back() })
        if (current == null) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
                verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                if (PictureMatchRepo.games().isEmpty()) ComingSoon(s.moreGamesSoon)
                PictureMatchRepo.games().forEach { g ->
                    SoftCard(Modifier.fillMaxWidth(), onClick = { game = g }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(g.emoji, fontSize = 28.sp)
                            Spacer(Modifier.width(Space.md))
                            Text(g.titleL(LocalLang.current), color = Ink.text, fontSize = 17.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text(fmt(s.cardsCount, "n" to g.items.size), color = Ink.muted, fontSize = 13.sp)
                        }
                    }
                }
            }
        } else PictureMatchGame(current, onDone = { game = null })
    }
}

@Composable
private fun PictureMatchGame(game: PicGame, onDone: () -> Unit) {
    val s = LocalStrings.current
    val ur = LocalLang.current == Lang.UR
    // Bumping this changes the remember keys below, so a replay rebuilds freshly shuffled steps
    // and restarts at the first one.
    var round by remember { mutableStateOf(0) }
    val steps = remember(game, round) { pictureMatchSteps(game) }
    // Keyed exactly like steps, so a new list never starts with a leftover index from the old one.
    var index by remember(game, round) { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.md), horizontalAlignment = Alignment.CenterHorizontally) {
        // Index equals steps.size only after the last step's callback, so this is the finish
        // screen.
        if (index >= steps.size) {
            Text("🎉", fontSize = 64.sp)
            Text(s.greatWork, color = Ink.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
            BigButton(s.playAgain, { round++ }, Modifier.fillMaxWidth())
            GhostButton(s.done, Modifier.fillMaxWidth(), onDone)
            // Ends the column's content here so no progress bar or question is drawn past the
            // finish.
            return@Column
        }
        // e.g. index 3 of 7 steps shows about 0.43; the bar never shows 1, because reaching the
        // end switches to the finish screen.
        LinearProgressIndicator(progress = { index.toFloat() / steps.size }, modifier = Modifier.fillMaxWidth())
        // Shown one-based: index 0 reads as question 1 of 7.
        Text(fmt(s.questionOf, "a" to index + 1, "b" to steps.size), color = Ink.muted, fontSize = 13.sp)
        // Every step gets this same callback and calls it once when solved.
        val next: () -> Unit = { index++ }
        when (val step = steps[index]) {
            is PmStep.Match -> MatchStep(step, if (ur) "ہر تصویر کو اس کے لفظ سے ملائیں" else "Match each picture to its word", next)
            is PmStep.FindPicture -> FindStep(step.target, step.options, showPictures = true,
                title = (if (ur) "تصویر ڈھونڈیں: " else "Find the picture: ") + step.target.termL(LocalLang.current), onRight = next)
            is PmStep.FindWord -> FindStep(step.target, step.options, showPictures = false,
                title = if (ur) "لفظ ڈھونڈیں" else "Find the word", onRight = next)
        }
    }
}

/** The item's svg, drawn; its term is the picture's description. */
@Composable
private fun PicImage(item: PicItem, size: Int) {
    val density = LocalDensity.current
    // The svg text is parsed only when it changes, using the density current at that first load.
    val painter = remember(item.svg) { loadSvgPainter(item.svg.byteInputStream(), density) }
    Image(painter, contentDescription = item.term, modifier = Modifier.size(size.dp))
}

@Composable
private fun OptionBox(chosen: Boolean, wrong: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val t = LocalTheme.current
    // A wrong mark wins over the chosen highlight when both hold.
    val border = when { wrong -> Ink.error; chosen -> t.primary; else -> Ink.hairline }
    Box(Modifier.clip(RoundedCornerShape(16.dp)).background(if (wrong) Ink.errorSoft else Color.White)
        .border(3.dp, border, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(Space.sm),
        contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun FindStep(target: PicItem, options: List<PicItem>, showPictures: Boolean, title: String, onRight: () -> Unit) {
    val s = LocalStrings.current
    val lang = LocalLang.current
    val speaker = LocalSpeaker.current
    // Keyed to the target, so a wrong mark from the previous question clears when the next
    // question's target differs.
    var wrong by remember(target) { mutableStateOf<PicItem?>(null) }
    Text(title, color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // Find-the-word shows the target's picture above word options, while find-the-picture names
    // the word in its title instead.
    if (!showPictures) PicImage(target, 120)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // A wrong tap marks only that option and replaces any earlier mark; the right tap speaks
        // the term (silent without a speaker) and advances at once.
        options.forEach { o ->
            OptionBox(chosen = false, wrong = wrong == o, onClick = {
                if (o == target) { speaker?.speak(o.termL(lang)); onRight() } else wrong = o
            }) {
                if (showPictures) PicImage(o, 80)
                else Text(o.termL(lang), color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // Stays visible until the target changes.
    if (wrong != null) Text(s.tryAgainQuestion, color = Ink.error, fontSize = 15.sp)
}

@Composable
private fun MatchStep(step: PmStep.Match, title: String, onDone: () -> Unit) {
    val lang = LocalLang.current
    // The word column is shuffled once per step and separately from the picture column, so rows
    // don't line up with their answers.
    val words = remember(step) { step.items.shuffled() }
    // Matched items drop out of both columns, which keeps the two columns the same length.
    val matched = remember(step) { mutableStateListOf<PicItem>() }
    // The picture waiting for its word; tapping another picture replaces it and clears the wrong
    // mark.
    var picked by remember(step) { mutableStateOf<PicItem?>(null) }
    var wrong by remember(step) { mutableStateOf<PicItem?>(null) }
    Text(title, color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.lg)) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            step.items.filter { it !in matched }.forEach { p ->
                OptionBox(chosen = picked == p, wrong = false, onClick = { picked = p; wrong = null }) { PicImage(p, 64) }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // A word tap with no picture picked does nothing; a match needs the picked picture's
            // item to equal the word's item.
            words.filter { it !in matched }.forEach { w ->
                OptionBox(chosen = false, wrong = wrong == w, onClick = {
                    val p = picked
                    if (p == w) {
                        matched.add(w); picked = null; wrong = null
                        // e.g. with 4 items the fourth match makes matched.size 4 and finishes the
                        // step.
                        if (matched.size == step.items.size) onDone()
                    } else if (p != null) wrong = w
                }) { Text(w.termL(lang), color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = Space.md)) }
            }
        }
    }
    Spacer(Modifier.height(Space.sm))
}
