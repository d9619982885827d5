/*
 * Runs a parent-gated flashcard flow: after a tap-the-right-number check, a parent photographs or
 * picks a page, the image is read into text, that text becomes a titled deck of question/answer
 * cards saved in the store, and saved decks are listed for study. FlashcardsScreen holds the
 * phase, status message and deck list, and hands its `process` function to rememberPhotoSources,
 * whose camera and gallery launchers feed each chosen Uri back into it. StudyScreen loads one
 * deck's cards by id and steps through them one card at a time, flipping between question and
 * answer on tap.
 */
package com.lordavan.littlescholars.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.ai.generateDeck
import com.lordavan.littlescholars.ai.ocrImage
import com.lordavan.littlescholars.data.Card
import com.lordavan.littlescholars.data.Deck
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.BrandSpinner
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import java.io.File
import kotlinx.coroutines.launch

// ---- Parent-facing AI Flashcards ----

@Composable
fun FlashcardsScreen(nav: Nav) {
    val s = LocalStrings.current
    val ctx = LocalContext.current
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // Unlock state is remembered only for this composition, so leaving the screen and coming back
    // shows the gate again.
    var unlocked by remember { mutableStateOf(false) }

    // Returning early skips every later remember call; they run for the first time on the
    // recomposition after `unlocked` turns true.
    if (!unlocked) {
        ParentalGate(onPass = { unlocked = true }, onBack = { nav.back() })
        return
    }

    var decks by remember { mutableStateOf<List<Deck>>(emptyList()) }
    var phase by remember { mutableStateOf(Phase.Idle) }
    var statusMsg by remember { mutableStateOf("") }

    // With no store present, the list stays empty rather than failing.
    fun refresh() { decks = store?.listDecks() ?: emptyList() }
    // Keyed on Unit, so the deck list loads once when the unlocked content first composes; later
    // reloads come from `process`.
    LaunchedEffect(Unit) { refresh() }

    // Runs OCR and then deck generation in sequence on the composition's scope, moving the phase
    // to Working and then to Idle or Error.
    fun process(uri: Uri) {
        scope.launch {
            phase = Phase.Working
            statusMsg = s.readingPhoto
            try {
                val text = ocrImage(ctx, uri)
                // Recognised text shorter than 8 characters counts as a failed read, and
                // generation is never attempted.
                if (text.length < 8) { phase = Phase.Error; statusMsg = s.ocrFail; return@launch }
                statusMsg = s.makingCards
                val gen = generateDeck(text)
                // Each generated q/a pair becomes a Card stamped with the current time; if the
                // store is null this call is skipped, yet the screen still refreshes and returns
                // to Idle.
                store?.createDeck(gen.title, gen.cards.map { Card(question = it.q, answer = it.a) }, System.currentTimeMillis())
                refresh()
                phase = Phase.Idle
            } catch (e: Exception) {
                // Any exception from OCR, generation or the store ends up here, and its message is
                // shown in the error box below the buttons.
                phase = Phase.Error
                statusMsg = e.message ?: "Something went wrong. Try again."
            }
        }
    }

    // Both launchers report back through `process`, so camera and gallery photos take the same
    // path.
    val photos = rememberPhotoSources(::process)

    Column(Modifier.fillMaxSize()) {
        TopBar(title = s.aiFlashcards, onBack = { nav.back() }, subtitle = s.aiFlashSub)

        // While working, only the top bar and spinner are drawn; the return leaves the rest of the
        // screen uncomposed.
        if (phase == Phase.Working) {
            BrandSpinner(statusMsg, s.onDevice)
            return
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Create sets
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                BigButton(s.camera, { photos.camera() }, Modifier.weight(1f))
                BigButton(s.gallery, { photos.gallery() }, Modifier.weight(1f), secondary = true)
            }

            // The error box only appears in the Error phase and stays until a new photo starts
            // processing and resets the phase.
            if (phase == Phase.Error) {
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ink.errorSoft).padding(Space.md)
                ) { Text(statusMsg, color = Ink.error, fontSize = 13.sp) }
            }

            Spacer(Modifier.height(Space.sm))
            SectionLabel(s.savedSets)
            if (decks.isEmpty()) {
                SoftCard {
                    Text(s.noSets, color = Ink.muted, fontSize = 14.sp)
                }
            } else {
                // Each saved deck opens the study screen with its own id.
                decks.forEach { d ->
                    SoftCard(onClick = { nav.go(Screen.Study(d.id)) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🗂️", fontSize = 30.sp)
                            Spacer(Modifier.width(Space.md))
                            Column(Modifier.weight(1f)) {
                                Text(d.title, color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // The count comes from the deck's `cardCount`, not from loading
                                // its cards.
                                Text(
                                    fmt(s.cardsCount, "n" to d.cardCount),
                                    color = Ink.muted, fontSize = 12.sp
                                )
                            }
                            Text("›", color = Ink.faint, fontSize = 24.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}

/**
 * Draws a lock screen with three numeric buttons; only tapping 12 calls onPass, and any other
 * number shows a retry message.
 */
@Composable
private fun ParentalGate(onPass: () -> Unit, onBack: () -> Unit) {
    val t = LocalTheme.current
    val s = LocalStrings.current
    // Randomised answer options — the correct one (12) sits at a random position.
    val options = remember { listOf(12, 13, 10).shuffled() }
    // Once set by a wrong tap, this stays true; nothing resets it before the gate is passed.
    var wrong by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(title = s.parentsOnly, onBack = onBack)
        Column(
            Modifier.fillMaxSize().padding(Space.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒", fontSize = 56.sp)
            Spacer(Modifier.height(Space.lg))
            Text(s.askGrownup, color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(Space.sm))
            // Fills the prompt's "a" and "b" placeholders with 7 and 5.
            Text(fmt(s.mathGate, "a" to 7, "b" to 5), color = Ink.muted, fontSize = 18.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Space.xl))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // Options are shuffled once and remembered, so the order holds across
                // recompositions but changes each time the gate is shown.
                options.forEach { n ->
                    Box(
                        Modifier.size(72.dp).clip(RoundedCornerShape(20.dp))
                            .background(t.primary)
                            .clickable { if (n == 12) onPass() else wrong = true },
                        contentAlignment = Alignment.Center
                    ) { Text(n.toString(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black) }
                }
            }
            if (wrong) {
                Spacer(Modifier.height(Space.lg))
                Text(s.tryAgain, color = Ink.error, fontSize = 14.sp)
            }
        }
    }
}

// ---- Study screen — deterministic flip-card learning (no AI, no grading) ----

@Composable
fun StudyScreen(nav: Nav, deckId: Long) {
    val t = LocalTheme.current
    val s = LocalStrings.current
    val store = LocalStore.current
    var cards by remember { mutableStateOf<List<Card>>(emptyList()) }
    // Keyed on deckId, so the cards reload when a different deck is shown; a null store leaves the
    // list empty and shows the empty-set message.
    LaunchedEffect(deckId) { cards = store?.cardsFor(deckId) ?: emptyList() }

    // The position is 0-based; for 5 cards it runs 0 to 4 and the subtitle shows "1" to "5" of
    // "5".
    var idx by remember { mutableStateOf(0) }
    var flipped by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = s.study,
            onBack = { nav.back() },
            subtitle = if (cards.isEmpty()) "" else fmt(s.cardOf, "a" to idx + 1, "b" to cards.size),
        )

        // Checked before indexing so that `cards[idx]` below never sees an empty list.
        if (cards.isEmpty()) { ComingSoon(s.emptySet); return }

        // idx stays within bounds because the buttons below only move it between 0 and lastIndex.
        val card = cards[idx]
        Column(Modifier.fillMaxSize().padding(Space.lg), horizontalAlignment = Alignment.CenterHorizontally) {
            // Tapping anywhere on the card toggles between the question and answer side and
            // switches the background colour.
            Box(
                Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(28.dp))
                    .background(if (flipped) t.accentSoft else t.surface)
                    .clickable { flipped = !flipped }
                    .padding(Space.xl),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (flipped) s.aLabel else s.qLabel, color = Ink.faint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(Space.lg))
                    Text(if (flipped) card.answer else card.question,
                        color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, lineHeight = 30.sp)
                    Spacer(Modifier.height(Space.xl))
                    Text(s.tapFlip, color = Ink.faint, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // On the first card the back button does nothing.
                GhostButton(s.back, Modifier.weight(1f), onClick = {
                    if (idx > 0) { idx -= 1; flipped = false }
                })
                // On the last card the label becomes "done": with 5 cards, idx 4 equals lastIndex
                // 4, so the tap leaves the screen instead of advancing.
                BigButton(
                    if (idx < cards.lastIndex) s.next else s.done,
                    {
                        // Moving to a new card clears `flipped` so that every card starts on its
                        // question side.
                        if (idx < cards.lastIndex) { idx += 1; flipped = false } else nav.back()
                    },
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(Space.md))
        }
    }
}

/** The two photo sources, each handing the photo's Uri to [process]. */
internal class PhotoSources(val camera: () -> Unit, val gallery: () -> Unit)

/**
 * Registers a gallery picker and a camera capture launcher and returns them as PhotoSources; the
 * camera path remembers the target Uri so its result callback knows which file to process.
 */
@Composable
internal fun rememberPhotoSources(process: (Uri) -> Unit): PhotoSources {
    val ctx = LocalContext.current
    /**
     * The camera contract only returns a success flag, so the Uri handed to it is kept here until
     * the callback runs.
     */
    var pendingCamUri by remember { mutableStateOf<Uri?>(null) }
    /**
     * A null Uri means the picker was cancelled, and nothing is processed.
     */
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(process) }
    /**
     * A false result, such as a cancelled capture, leaves the pending Uri unprocessed.
     */
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) pendingCamUri?.let(process)
    }

    // Photo goes to a cache file shared through the app's FileProvider
    fun launchCamera() {
        // Photos are written under the cache directory in a "shots" subfolder that is created on
        // demand.
        val dir = File(ctx.cacheDir, "shots")
        dir.mkdirs()
        // The millisecond timestamp gives each capture a new file name.
        val file = File(dir, "shot_" + System.currentTimeMillis() + ".jpg")
        // FileProvider throws IllegalArgumentException if this authority or the cache path is not
        // configured for the app.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        // Stored before launching so the result callback can find it.
        pendingCamUri = uri
        cameraLauncher.launch(uri)
    }

    /**
     * The gallery launcher is restricted to image MIME types.
     */
    return PhotoSources(::launchCamera) { galleryLauncher.launch("image/*") }
}
