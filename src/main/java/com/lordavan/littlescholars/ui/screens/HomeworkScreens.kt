/*
 * Runs the homework flow. A grown-up first answers a one-time sum gate; then the child picks a
 * photo, a gallery picture or typed text, a game pack is built from it, saved to the store and
 * opened. The pack screen lists the pack's available games. The game screen plays one kind and
 * reports right answers and total through onDone. finishedGames is shared in memory by these
 * screens: it records the kinds finished per pack id, so the pack screen can tick them and the
 * result screen can offer the next one. Each game keeps its progress in remember, so replaying is
 * done by changing a key.
 */
package com.lordavan.littlescholars.ui.screens

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.ai.ocrImage
import com.lordavan.littlescholars.data.PackRow
import com.lordavan.littlescholars.homework.GameKind
import com.lordavan.littlescholars.homework.GamePack
import com.lordavan.littlescholars.homework.HomeworkClient
import com.lordavan.littlescholars.homework.HwStrings
import com.lordavan.littlescholars.homework.PCard
import com.lordavan.littlescholars.homework.PMatch
import com.lordavan.littlescholars.homework.POrder
import com.lordavan.littlescholars.homework.PQuiz
import com.lordavan.littlescholars.homework.PSpell
import com.lordavan.littlescholars.homework.PTrueFalse
import com.lordavan.littlescholars.homework.hwStrings
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.BrandSpinner
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.fmt
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---- Homework Helper: homework in, a pack of six little games out ----

/** Games finished per pack in this session, for "Play them all" and the pack's ticks. */
private val finishedGames = mutableStateMapOf<Long, Set<GameKind>>()

/**
 * Home of the helper. After the gate, phase chooses between the source cards, the typing box, a
 * spinner, or a failure note above the sources. The saved packs list sits below.
 */
@Composable
fun HomeworkScreen(nav: Nav) {
    val lang = LocalLang.current
    val hw = hwStrings(lang)
    val ctx = LocalContext.current
    val store = LocalStore.current
    val childId = LocalActiveChildId.current
    val scope = rememberCoroutineScope()
    // Read once when the screen first composes. onPass flips this local flag, so the gate closes
    // without reading the setting again.
    var gateOk by remember { mutableStateOf(HomeworkClient.gatePassed(ctx)) }
    // A grown-up answers the sum once; after that the gate stays open on this device.
    if (!gateOk) {
        HwGate(hw, onPass = { HomeworkClient.setGatePassed(ctx); gateOk = true }, onBack = { nav.back() })
        // Returning early here means none of the state below is created until the gate is passed.
        return
    }

    var phase by remember { mutableStateOf(HwPhase.Choosing) }
    var text by remember { mutableStateOf("") }
    var failMsg by remember { mutableStateOf("") }
    var packs by remember { mutableStateOf<List<PackRow>>(emptyList()) }
    var toDelete by remember { mutableStateOf<PackRow?>(null) }
    // Reads the whole list again from the store; with no store the list is empty.
    fun refresh() { packs = store?.listPacks() ?: emptyList() }
    LaunchedEffect(Unit) { refresh() }

    // The server's pack, else the phone's own; saved, then opened.
    fun build(t: String) {
        // Switching to Building first makes the spinner show while the suspend call runs.
        phase = HwPhase.Building
        scope.launch {
            try {
                // A guest, or a child without a stored profile, sends an empty grade.
                val grade = childId?.let { store?.childById(it)?.grade } ?: ""
                val r = HomeworkClient.build(ctx, t, grade, lang.tag)
                // Records which side made the pack: "offline" when r.source is Offline, otherwise
                // "ai". The pack screen reads this back for its pill and note.
                val pack = r.pack.copy(source = if (r.source == HomeworkClient.Source.Offline) "offline" else "ai")
                // Saved with the current time and the active child id. A missing store gives -1,
                // which skips the navigation below.
                val id = store?.savePack(pack.title, pack.emoji, pack.subject, pack.source, pack.totalItems,
                    childId, pack.toJson(), System.currentTimeMillis()) ?: -1L
                // The list, the text and the phase are reset before navigating, so coming back
                // shows the new pack and an empty typing box.
                refresh(); text = ""; phase = HwPhase.Choosing
                if (id > 0) nav.go(Screen.HomeworkPack(id))
            } catch (e: Exception) {
                // build throws only "too-short": the text can't make a pack.
                failMsg = hw.tooShort; phase = HwPhase.Failed
            }
        }
    }

    // OCR runs first and its text feeds build, so a photo passes through Reading and then
    // Building.
    fun process(uri: Uri) {
        phase = HwPhase.Reading
        scope.launch {
            val read = try { ocrImage(ctx, uri) } catch (e: Exception) { "" }
            // For example, OCR returning 7 characters, or failing outright and becoming an empty
            // string, shows photoUnreadable instead of building.
            if (read.length < 8) { failMsg = hw.photoUnreadable; phase = HwPhase.Failed } else build(read)
        }
    }

    // The camera and gallery cards below call photos.camera() and photos.gallery(); process is the
    // handler handed in.
    val photos = rememberPhotoSources(::process)

    Column(Modifier.fillMaxSize()) {
        // Back first leaves Typing or Failed for the source cards. Only from Choosing, or while a
        // spinner shows, does it leave the screen.
        TopBar(hw.homeTitle, onBack = {
            if (phase == HwPhase.Typing || phase == HwPhase.Failed) phase = HwPhase.Choosing else nav.back()
        }, subtitle = hw.homeSubtitle)
        // While reading or building, only the spinner shows; the sources and packs are hidden.
        if (phase == HwPhase.Reading) { BrandSpinner(hw.genReading, hw.genWait); return@Column }
        if (phase == HwPhase.Building) { BuildingSpinner(hw); return@Column }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            if (phase == HwPhase.Typing) {
                SectionLabel(hw.yourHomework)
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(220.dp),
                    placeholder = { Text(hw.inputPlaceholder) })
                // Disabled for blank text. Short text still goes to build, which may answer with
                // tooShort.
                BigButton(hw.makeGames, { build(text) }, enabled = text.isNotBlank())
                return@Column
            }
            // The failure note stays above the source cards, so the child can pick another way at
            // once.
            if (phase == HwPhase.Failed) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ink.errorSoft).padding(Space.md)) {
                    Text(failMsg, color = Ink.error, fontSize = 14.sp)
                }
            }
            SourceCard("📷", hw.takePhoto, hw.takePhotoHint) { photos.camera() }
            SourceCard("🖼️", hw.pickPicture, hw.pickPictureHint) { photos.gallery() }
            SourceCard("⌨️", hw.typeIt, hw.typeItHint) { phase = HwPhase.Typing }

            Spacer(Modifier.height(Space.sm))
            SectionLabel(hw.myPacks)
            // Copied into a local val so the smart cast to non-null holds inside the lambdas
            // below.
            val del = toDelete
            if (del != null) {
                // The confirm stands in for the list until it is answered.
                SoftCard {
                    Text(hw.deleteConfirm, color = Ink.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(del.emoji + " " + del.title, color = Ink.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(Space.md))
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                        GhostButton(hw.cancel, Modifier.weight(1f), onClick = ConfirmSheetCancelAction { toDelete = null })
                        BigButton(hw.deleteConfirmButton, ConfirmSheetConfirmAction {
                            // Deletes by id, closes the confirm, and reloads so the removed pack
                            // drops out of the list.
                            store?.deletePack(del.id); toDelete = null; refresh()
                        }, Modifier.weight(1f))
                    }
                }
            } else if (packs.isEmpty()) {
                SoftCard { Text(hw.noPacks, color = Ink.muted, fontSize = 14.sp) }
            } else packs.forEach { p ->
                SoftCard(onClick = { nav.go(Screen.HomeworkPack(p.id)) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(p.emoji, fontSize = 30.sp)
                        Spacer(Modifier.width(Space.md))
                        Column(Modifier.weight(1f)) {
                            Text(p.title, color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(fmt(hw.thingsToPlay, "n" to p.items), color = Ink.muted, fontSize = 12.sp)
                        }
                        // A clickable of its own inside the card: tapping Delete asks for
                        // confirmation instead of opening the pack.
                        Text(hw.delete, color = Ink.error, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { toDelete = p }.padding(Space.sm))
                    }
                }
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}

@Composable
private fun SourceCard(emoji: String, title: String, hint: String, onClick: () -> Unit) {
    SoftCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 30.sp)
            Spacer(Modifier.width(Space.md))
            Column {
                Text(title, color = Ink.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(hint, color = Ink.muted, fontSize = 13.sp)
            }
        }
    }
}

/** The building messages take turns while the pack is made. */
@Composable
private fun BuildingSpinner(hw: HwStrings) {
    val steps = listOf(hw.genThinking, hw.genBuilding, hw.genAlmost)
    var step by remember { mutableStateOf(0) }
    // Advances one message every 2.5 s and stops on the last: thinking at 0 s, building at 2.5 s,
    // almost from 5 s on.
    LaunchedEffect(Unit) { while (step < steps.lastIndex) { delay(2500); step++ } }
    BrandSpinner(steps[step], hw.genWait)
}

/**
 * Sum gate: a random a + b with three choices, where only the exact sum calls onPass.
 */
@Composable
private fun HwGate(hw: HwStrings, onPass: () -> Unit, onBack: () -> Unit) {
    val t = LocalTheme.current
    // a and b are drawn once per gate and kept across recompositions, so a wrong tap keeps the
    // same question.
    val a = remember { (2..9).random() }
    val b = remember { (2..9).random() }
    // For example, a = 3 and b = 5 give 8, 9 and 7 in random order. Since a + b is at least 4, the
    // three choices are distinct and positive.
    val options = remember { listOf(a + b, a + b + 1, a + b - 1).shuffled() }
    var wrong by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(hw.homeTitle, onBack = onBack)
        Column(
            Modifier.fillMaxSize().padding(Space.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒", fontSize = 56.sp)
            Text(hw.gateTitle, color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(hw.gateBody, color = Ink.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Space.lg))
            Text(fmt(hw.gateQuestion, "a" to a, "b" to b), color = Ink.text, fontSize = 18.sp)
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // A wrong tap only sets wrong, which shows tryAgain below.
                options.forEach { n ->
                    Box(
                        Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)).background(t.primary)
                            .clickable { if (n == a + b) onPass() else wrong = true },
                        contentAlignment = Alignment.Center,
                    ) { Text(n.toString(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black) }
                }
            }
            if (wrong) Text(hw.tryAgain, color = Ink.error, fontSize = 14.sp, modifier = Modifier.padding(top = Space.lg))
            Spacer(Modifier.height(Space.xl))
            Text(hw.privacyNote, color = Ink.faint, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/** The saved pack [packId], or null when it is gone or unreadable. */
@Composable
private fun rememberPack(packId: Long): GamePack? {
    val store = LocalStore.current
    // Parsed once per packId. A missing row, or JSON that fromJson rejects, gives null, which the
    // screens treat as no pack.
    return remember(packId) { store?.packJson(packId)?.let { runCatching { GamePack.fromJson(it) }.getOrNull() } }
}

/**
 * Exhaustive over GameKind, so a new kind won't compile until it has a name here and a blurb in
 * blurbOf.
 */
private fun HwStrings.nameOf(k: GameKind) = when (k) {
    GameKind.Cards -> cardsName; GameKind.Quiz -> quizName; GameKind.TrueFalse -> trueFalseName
    GameKind.Match -> matchName; GameKind.Spell -> spellName; GameKind.Order -> orderName
}

private fun HwStrings.blurbOf(k: GameKind) = when (k) {
    GameKind.Cards -> cardsBlurb; GameKind.Quiz -> quizBlurb; GameKind.TrueFalse -> trueFalseBlurb
    GameKind.Match -> matchBlurb; GameKind.Spell -> spellBlurb; GameKind.Order -> orderBlurb
}

/**
 * Pack page: a header card, Play them all, a progress line and one card per available game.
 */
@Composable
fun HomeworkPackScreen(nav: Nav, packId: Long) {
    val t = LocalTheme.current
    val hw = hwStrings(LocalLang.current)
    val pack = rememberPack(packId)
    Column(Modifier.fillMaxSize()) {
        TopBar(pack?.title ?: hw.homeTitle, onBack = { nav.back() },
            subtitle = pack?.let { fmt(hw.gamesCount, "n" to it.availableGames.size) } ?: "")
        if (pack == null) return@Column
        // Finished kinds come from the in-memory session map, so the ticks are gone once the
        // process ends.
        val done = finishedGames[packId].orEmpty()
        val left = pack.availableGames.filter { it !in done }
        // An offline pack shows the madeOnPhone pill in the accent colour, plus offlineNote.
        val offline = pack.source == "offline"
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            SoftCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(pack.emoji, fontSize = 34.sp)
                    Spacer(Modifier.width(Space.md))
                    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                        Pill(if (offline) hw.madeOnPhone else hw.madeForYou, if (offline) t.accent else Ink.success)
                        if (pack.summary.isNotEmpty()) Text(pack.summary, color = Ink.muted, fontSize = 13.sp)
                    }
                }
                if (offline) Text(hw.offlineNote, color = Ink.muted, fontSize = 13.sp, modifier = Modifier.padding(top = Space.sm))
            }
            if (pack.availableGames.isNotEmpty()) {
                // Opens the first unfinished game. Once all are finished, it starts again from the
                // first available one.
                BigButton(hw.playAll, { nav.go(Screen.HomeworkGame(packId, (left.firstOrNull() ?: pack.availableGames.first()).id)) })
            }
            if (done.isNotEmpty()) {
                // Shown only after something is finished: allDone when nothing is left, otherwise
                // keepGoing with the number still to play.
                Text(if (left.isEmpty()) hw.allDone else fmt(hw.keepGoing, "n" to left.size), color = Ink.muted, fontSize = 14.sp)
            }
            SectionLabel(hw.pickGame)
            pack.availableGames.forEach { k ->
                SoftCard(onClick = { nav.go(Screen.HomeworkGame(packId, k.id)) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(k.emoji, fontSize = 28.sp)
                        Spacer(Modifier.width(Space.md))
                        Column(Modifier.weight(1f)) {
                            Text(hw.nameOf(k), color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(hw.blurbOf(k), color = Ink.muted, fontSize = 12.sp)
                        }
                        // The pill shows that game's item count, with a tick in front once it is
                        // finished this session.
                        Pill((if (k in done) "✓ " else "") + pack.count(k), t.primary)
                    }
                }
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}

/**
 * Plays one game kind of a pack, then shows the score with next, replay and back choices.
 */
@Composable
fun HomeworkGameScreen(nav: Nav, packId: Long, kind: String) = key(packId, kind) {
    val hw = hwStrings(LocalLang.current)
    val store = LocalStore.current
    val pack = rememberPack(packId)
    // An unknown kind id leaves k null; the bar then shows the helper title and no game is drawn.
    val k = GameKind.values().firstOrNull { it.id == kind }
    // round only feeds the key below; bumping it discards the game's remembered state.
    var round by remember { mutableStateOf(0) }
    var score by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    Column(Modifier.fillMaxSize()) {
        TopBar(k?.let { hw.nameOf(it) } ?: hw.homeTitle, onBack = { nav.back() }, subtitle = k?.let { hw.blurbOf(it) } ?: "")
        // Stops after the bar when the pack is gone, the kind is unknown, or the pack has no items
        // of that kind.
        if (pack == null || k == null || pack.count(k) == 0) return@Column
        // Called by every game with right answers and total. It records the finish for this pack
        // and kind before the result shows.
        val onDone: (Int, Int) -> Unit = { a, b ->
            score = a to b
            finishedGames[packId] = finishedGames[packId].orEmpty() + k
            // A win is at least half right; it earns the homework badge.
            if (a * 2 >= b) store?.awardBadge("homework_hero", System.currentTimeMillis())
        }
        // The swipe cards take drags of their own, so only they don't scroll.
        val scroll = rememberScrollState()
        // Cards during play get no scroll modifier. The result view of every game, Cards included,
        // scrolls.
        Column(
            Modifier.fillMaxSize().then(if (k == GameKind.Cards && score == null) Modifier else Modifier.verticalScroll(scroll))
                .padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val result = score
            if (result != null) {
                val (a, b) = result
                // Read after onDone has added this kind, so left excludes the game just finished.
                val left = pack.availableGames.filter { it !in finishedGames[packId].orEmpty() }
                // For example, 3 of 6 gives 6 >= 6, a win with the trophy and wellDone; 2 of 5
                // gives 4 < 5 and shows only the flexed arm.
                Text(if (a * 2 >= b) "🏆" else "💪", fontSize = 64.sp)
                if (a * 2 >= b) Text(hw.wellDone, color = Ink.text, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text(fmt(hw.scoreLine, "a" to a, "b" to b), color = Ink.text, fontSize = 20.sp, textAlign = TextAlign.Center)
                // With no kinds left only allDone shows; otherwise the button moves to the first
                // kind left through nav.replace.
                if (left.isEmpty()) Text(hw.allDone, color = Ink.success, fontSize = 15.sp)
                else BigButton(fmt(hw.keepGoing, "n" to left.size), { nav.replace(Screen.HomeworkGame(packId, left.first().id)) })
                // Clearing score brings the game back, and the new round key makes it start from
                // its first item.
                GhostButton(hw.playAgain) { score = null; round++ }
                GhostButton(hw.backToGames) { nav.back() }
                return@Column
            }
            key(round) {
                when (k) {
                    // Each game receives only its own list from the pack and reports through the
                    // same onDone.
                    GameKind.Cards -> SwipeCardsGame(pack.cards, hw, onDone)
                    GameKind.Quiz -> QuizGame(pack.quiz, hw, onDone)
                    GameKind.TrueFalse -> TrueFalseGame(pack.truefalse, hw, onDone)
                    GameKind.Match -> MatchGame(pack.match, hw, onDone)
                    GameKind.Spell -> SpellGame(pack.spell, hw, onDone)
                    GameKind.Order -> OrderGame(pack.order!!, hw, onDone)
                }
            }
        }
    }
}

/** A tappable answer box carrying its text. */
@Composable
private fun Choice(text: String, bg: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The shared answer box of the quiz, true/false, match and spell games. The caller decides the
    // colour and whether a tap does anything.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier.fillMaxWidth().clip(shape).background(bg).border(1.dp, Ink.hairline, shape)
            .clickable(onClick = onClick).padding(Space.md),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Ink.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
}

/** Right or not, the right answer when not, and why. */
@Composable
private fun Feedback(hw: HwStrings, ok: Boolean, answer: String, why: String) {
    Text(if (ok) hw.correct else hw.notQuite, color = if (ok) Ink.success else Ink.error, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // The right answer appears only after a miss, and why only when it has text.
    if (!ok) Text(hw.answerWas + ": " + answer, color = Ink.text, fontSize = 15.sp, textAlign = TextAlign.Center)
    if (why.isNotBlank()) Text(why, color = Ink.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
}

/**
 * For example, with answer 2 and picked 0, option 2 turns successSoft, option 0 turns errorSoft
 * and the rest stay surface. Before any pick, every option stays surface.
 */
private fun <T> choiceColor(option: T, answer: T, picked: T?, surface: Color) = when {
    picked == null -> surface
    option == answer -> Ink.successSoft
    option == picked -> Ink.errorSoft
    else -> surface
}

/** Cards to flip and swipe: right (knew it) drops a card, left brings it back later. */
@Composable
private fun SwipeCardsGame(cards: List<PCard>, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    val t = LocalTheme.current
    val scope = rememberCoroutineScope()
    // Each card is queued with its original index, so two cards with equal text stay separate
    // entries.
    val queue = remember { mutableStateListOf<Pair<PCard, Int>>().apply { cards.forEachIndexed { i, c -> add(c to i) } } }
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }
    // firstSeen and flipped are handed to the swipe helpers together with the queue and offsets,
    // so drag answers and button answers share them.
    val firstSeen = remember { mutableStateOf(setOf<String>()) }
    val flipped = remember { mutableStateOf(false) }
    var known by remember { mutableStateOf(0) }
    // Only a known answer counts; a practise-again answer adds nothing here.
    val onAnswer: (Boolean) -> Unit = { if (it) known++ }
    // 110 dp in pixels for this screen's density, passed to the release handler as its threshold.
    val threshold = with(LocalDensity.current) { 110.dp.toPx() }
    // Keyed on the queue size, so it runs again after every change. When the queue empties it
    // reports known of cards.size; an empty deck reports 0 of 0 at once.
    LaunchedEffect(queue.size) { if (queue.isEmpty()) onDone(known, cards.size) }
    val top = queue.firstOrNull() ?: return

    Text(hw.swipeHint, color = Ink.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    // The offsets move the card with the drag and tilt it by offsetX / 40 degrees, so 200 px to
    // the right gives 5 degrees.
    Box(
        Modifier.fillMaxWidth().height(280.dp)
            .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
            .graphicsLayer { rotationZ = offsetX.value / 40f }
            .clip(RoundedCornerShape(28.dp)).background(if (flipped.value) t.accentSoft else t.surface)
            .pointerInput(top) {
                // pointerInput is keyed on top, so the gesture detector restarts for each new card
                // and its handlers hold the card now shown.
                detectDragGestures(
                    onDragEnd = SwipeCardsRelease(offsetX, threshold, scope, top, onAnswer, queue, offsetY, firstSeen, flipped),
                    onDrag = SwipeCardsDragChange(scope, offsetX, offsetY),
                )
            }
            .clickable { flipped.value = !flipped.value }
            .padding(Space.xl),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (top.first.emoji.isNotEmpty()) Text(top.first.emoji, fontSize = 34.sp)
            Text(if (flipped.value) top.first.back else top.first.front, color = Ink.text, fontSize = 21.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Space.lg))
            Text(hw.tapToFlip, color = Ink.faint, fontSize = 12.sp)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
        // A card still flying away takes no second answer.
        GhostButton(hw.practiseAgain, Modifier.weight(1f)) {
            if (!offsetX.isRunning) scope.launch { swipeCardsExitLeft(offsetX, top, onAnswer, queue, offsetY, firstSeen, flipped) }
        }
        BigButton(hw.knewIt, {
            if (!offsetX.isRunning) scope.launch { swipeCardsAnswer(offsetX, top, onAnswer, queue, offsetY, firstSeen, flipped) }
        }, Modifier.weight(1f))
    }
}

/**
 * Multiple-choice quiz: one pick per question, coloured by choiceColor, then next or finish.
 */
@Composable
private fun QuizGame(items: List<PQuiz>, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    val t = LocalTheme.current
    // idx and picked are handed to QuizGameAdvance, together with the items and the call that
    // reports the right count.
    val idx = remember { mutableStateOf(0) }
    val picked = remember { mutableStateOf<Int?>(null) }
    var right by remember { mutableStateOf(0) }
    val q = items[idx.value]
    val p = picked.value
    Text("${idx.value + 1} / ${items.size}", color = Ink.faint, fontSize = 13.sp)
    Text(q.q, color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    // Before a pick, each option records itself and counts a right answer once. After a pick,
    // every option gets ConfirmSheetNoop.
    q.options.forEachIndexed { i, o ->
        Choice(o, choiceColor(i, q.answer, p, t.surface),
            onClick = if (p == null) { { picked.value = i; if (i == q.answer) right++ } } else ConfirmSheetNoop)
    }
    if (p != null) {
        Feedback(hw, p == q.answer, q.options[q.answer], q.why)
        BigButton(if (idx.value == items.lastIndex) hw.finish else hw.next,
            QuizGameAdvance(items, { onDone(right, items.size) }, idx, picked))
    }
}

/**
 * Same flow as the quiz, with the two fixed choices True and False.
 */
@Composable
private fun TrueFalseGame(items: List<PTrueFalse>, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    val t = LocalTheme.current
    var idx by remember { mutableStateOf(0) }
    var picked by remember { mutableStateOf<Boolean?>(null) }
    var right by remember { mutableStateOf(0) }
    val item = items[idx]
    Text("${idx + 1} / ${items.size}", color = Ink.faint, fontSize = 13.sp)
    Text(item.s, color = Ink.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
        listOf(true to hw.trueLabel, false to hw.falseLabel).forEach { (v, label) ->
            Choice(label, choiceColor(v, item.answer, picked, t.surface), Modifier.weight(1f),
                onClick = if (picked == null) { { picked = v; if (v == item.answer) right++ } } else ConfirmSheetNoop)
        }
    }
    // On a miss, Feedback shows the right label, True or False.
    picked?.let { v ->
        Feedback(hw, v == item.answer, if (item.answer) hw.trueLabel else hw.falseLabel, item.why)
        BigButton(if (idx == items.lastIndex) hw.finish else hw.next, {
            // At the last item the score goes out through onDone; otherwise the next item opens
            // with no pick.
            if (idx == items.lastIndex) onDone(right, items.size) else { idx++; picked = null }
        })
    }
}

/** Pairs joined by tapping a left then a right, or by dragging a left chip onto its right. */
@Composable
private fun MatchGame(pairs: List<PMatch>, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    // Lefts keep pack order while the right column is shuffled once, so the two columns are in
    // different orders.
    val t = LocalTheme.current
    val rights = remember { pairs.indices.shuffled() }
    // Screen bounds of each right box by index. They are kept in a plain map, so updating them on
    // layout causes no recomposition.
    val targets = remember { HashMap<Int, Rect>() }
    var sel by remember { mutableStateOf<Int?>(null) }
    var doneLeft by remember { mutableStateOf(setOf<Int>()) }
    var doneRight by remember { mutableStateOf(setOf<Int>()) }
    // Lefts that had at least one wrong try. Each counts once however many misses it had.
    var missed by remember { mutableStateOf(setOf<Int>()) }
    var wrong by remember { mutableStateOf(false) }
    // A pair counts when its first try is right; equal left texts are interchangeable.
    fun tryPair(l: Int, r: Int) {
        if (pairs[l].left == pairs[r].left) {
            doneLeft = doneLeft + l; doneRight = doneRight + r; sel = null; wrong = false
            // For example, 5 pairs with 2 lefts missed at least once report 3 of 5 when the last
            // pair is joined.
            if (doneLeft.size == pairs.size) onDone(pairs.size - missed.size, pairs.size)
        } else { missed = missed + l; wrong = true }
    }
    Text(hw.matchHint, color = Ink.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    if (wrong) Text(hw.notQuite, color = Ink.error, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // A matched left becomes a fixed green box. Other lefts can be tapped to select or
            // dragged. A drop is tried on the first unmatched right box whose bounds contain the
            // drop point.
            pairs.forEachIndexed { i, p ->
                if (i in doneLeft) Choice(p.left, Ink.successSoft, onClick = ConfirmSheetNoop)
                else DraggableChip(p.left, if (sel == i) t.accentSoft else t.surface, { sel = i; wrong = false }) { c ->
                    targets.entries.firstOrNull { it.key !in doneRight && it.value.contains(c) }?.let { tryPair(i, it.key) }
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Tapping a right box tries it against the selected left; with nothing selected the
            // tap does nothing.
            rights.forEach { r ->
                Choice(pairs[r].right, if (r in doneRight) Ink.successSoft else t.surface,
                    Modifier.onGloballyPositioned { targets[r] = Rect(it.positionInRoot(), it.size.toSize()) },
                    onClick = if (r in doneRight) ConfirmSheetNoop else { { val l = sel; if (l != null) tryPair(l, r) } })
            }
        }
    }
}

/**
 * A Choice that can also be dragged. offset moves it, and bounds holds its last on-screen
 * rectangle for the drag-end handler.
 */
@Composable
private fun DraggableChip(text: String, bg: Color, onTap: () -> Unit, onDrop: (Offset) -> Unit) {
    val dragging = remember { mutableStateOf(false) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val bounds = remember { mutableStateOf<Rect?>(null) }
    // pointerInput(Unit) starts its detector only once, so it calls onDrop through this updated
    // state to reach the latest lambda and the current match sets.
    val drop by rememberUpdatedState(onDrop)
    // zIndex 1 while dragging draws the chip above its siblings, so it is not hidden under the
    // next box.
    Choice(text, bg, Modifier
        .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
        .zIndex(if (dragging.value) 1f else 0f)
        .onGloballyPositioned { bounds.value = Rect(it.positionInRoot(), it.size.toSize()) }
        .pointerInput(Unit) {
            detectDragGestures(
                onDragStart = DraggableChipDragStart(dragging),
                onDragEnd = DraggableChipDragEnd(dragging, bounds, { drop(it) }, offset),
                onDragCancel = DraggableChipDragCancel(dragging, offset),
                onDrag = DraggableChipDrag(offset),
            )
        }, onClick = onTap)
}

/**
 * Spell the word by tapping shuffled letter tiles; a full row is checked against the word with
 * case ignored.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SpellGame(words: List<PSpell>, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    val t = LocalTheme.current
    var idx by remember { mutableStateOf(0) }
    var right by remember { mutableStateOf(0) }
    val w = words[idx]
    // The target is compared as uppercase characters, so the word's case does not matter; for
    // "cat" it is C, A, T.
    val target = w.word.map { it.uppercaseChar() }
    // Reshuffled only when idx changes. used is also keyed on idx, so it starts empty for each new
    // word.
    val letters = remember(idx) { target.shuffled() }
    var used by remember(idx) { mutableStateOf(listOf<Int>()) }
    val built = used.map { letters[it] }
    // Full once every tile is used; then no more tiles can be added and the check shows.
    val full = used.size == letters.size
    Text("${idx + 1} / ${words.size}", color = Ink.faint, fontSize = 13.sp)
    if (w.emoji.isNotEmpty()) Text(w.emoji, fontSize = 40.sp)
    Text(w.clue, color = Ink.text, fontSize = 18.sp, textAlign = TextAlign.Center)
    Text(hw.spellHint, color = Ink.muted, fontSize = 13.sp)
    // For example, letters T, C, A with used [1, 2] shows "C A _".
    Text((built + List(letters.size - built.size) { '_' }).joinToString(" "), color = Ink.text, fontSize = 28.sp, fontWeight = FontWeight.Black)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        letters.forEachIndexed { i, c ->
            if (i !in used) Choice(c.toString(), t.surface, Modifier.width(52.dp)) { if (!full) used = used + i }
        }
    }
    if (!full) {
        GhostButton(hw.clear) { used = emptyList() }
    } else {
        // Compares characters, so repeated letters are interchangeable: either L of "ball" works
        // in either slot.
        val ok = built == target
        Feedback(hw, ok, w.word, "")
        BigButton(if (idx == words.lastIndex) hw.finish else hw.next, {
            // The last word's point is added locally and passed straight to onDone instead of
            // going through right.
            val r = right + if (ok) 1 else 0
            if (idx == words.lastIndex) onDone(r, words.size) else { right = r; idx++ }
        })
    }
}

/** Steps tapped from first to last; each step in its right place scores. */
@Composable
private fun OrderGame(order: POrder, hw: HwStrings, onDone: (Int, Int) -> Unit) {
    val t = LocalTheme.current
    val items = order.items
    // For example, 3 steps shuffled to 0, 1, 2 become 2, 1, 0, so the list does not start already
    // solved; a single step stays as it is.
    val shown = remember { items.indices.shuffled().let { if (it == items.indices.toList()) it.reversed() else it } }
    var picked by remember { mutableStateOf(listOf<Int>()) }
    var checked by remember { mutableStateOf(false) }
    Text(order.prompt, color = Ink.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    Text(hw.orderHint, color = Ink.muted, fontSize = 13.sp)
    // Chosen steps are listed in tap order. After check, each is coloured by whether it matches
    // the step at that position.
    picked.forEachIndexed { n, i ->
        val c = if (!checked) Ink.text else if (items[i] == items[n]) Ink.success else Ink.error
        Text("${n + 1}. ${items[i]}", color = c, fontSize = 15.sp, modifier = Modifier.fillMaxWidth())
    }
    shown.filter { it !in picked }.forEach { i -> Choice(items[i], t.surface) { picked = picked + i } }
    // Compares text, so steps with equal wording can swap places and still count as in place.
    val inPlace = picked.withIndex().count { (n, i) -> items[i] == items[n] }
    if (!checked) {
        if (picked.isNotEmpty()) GhostButton(hw.undo) { picked = picked.dropLast(1) }
        // Check appears only once every step is chosen; until then, undo removes the last one.
        if (picked.size == items.size) BigButton(hw.check, { checked = true })
    } else {
        Feedback(hw, inPlace == items.size, "", "")
        // After a partly wrong order, the correct list is shown under the feedback.
        if (inPlace < items.size) items.forEachIndexed { n, s ->
            Text("${n + 1}. $s", color = Ink.success, fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
        }
        BigButton(hw.finish, { onDone(inPlace, items.size) })
    }
}
