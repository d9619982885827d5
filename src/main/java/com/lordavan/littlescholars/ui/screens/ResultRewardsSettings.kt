/*
 * Draws three Compose screens: the result screen after a lesson, the rewards screen and the
 * settings screen. ResultScreen takes a finished lesson's score, looks up its topic in
 * CurriculumRepo and works out the next topic of the course. Its buttons get their onClick lambdas
 * and label content from ResultScreen helper factories. RewardsScreen fills star, lesson, streak
 * and badge state from the store in an effect keyed on the active child, then lists BADGE_IDS with
 * text from badgeText. SettingsScreen loads the child name and read-aloud flag from Prefs once.
 * Each toggle of the read-aloud switch updates local state at once and saves to Prefs in a
 * coroutine; name edits go through SettingsNameChanged.
 */
package com.lordavan.littlescholars.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalLangController
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.LocalThemeController
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.GhostButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LangSwitcherRow
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StringSet
import com.lordavan.littlescholars.ui.ThemeSwitcherRow
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.util.LocalSpeaker
import kotlinx.coroutines.launch

/**
 * stars is expected in 0–3: it picks the spoken message and fills the star row. tier picks the
 * chip label. missed holds indexes into the topic's activities and may repeat. suggestion adds a
 * button only when it is a TierSuggestion.Change.
 */
@Composable
fun ResultScreen(
    nav: Nav,
    topicId: String,
    tier: Int,
    stars: Int,
    pct: Int,
    points: Int,
    missed: List<Int> = emptyList(),
    suggestion: com.lordavan.littlescholars.engine.TierSuggestion =
        com.lordavan.littlescholars.engine.TierSuggestion.None,
) {
    val spec = LocalTheme.current
    val set = LocalStrings.current
    val lang = LocalLang.current
    // Keyed on topicId, so the lookup runs again only for a different topic. A null topic hides
    // the review list and makes nextTopicId null.
    val topic = remember(topicId) { CurriculumRepo.topicById(topicId) }

    // Speak the success message once on entry.
    val speaker = LocalSpeaker.current
    // Keyed on Unit, so it speaks once when the screen enters composition, not on each
    // recomposition. A null speaker skips it. Any star count other than 3 or 2, including 0,
    // speaks star1.
    LaunchedEffect(Unit) {
        speaker?.speak(
            when (stars) { 3 -> set.star3; 2 -> set.star2; else -> set.star1 }
        )
    }

    // Find the next topic in the same course so a child can keep going with
    // one tap. Last topic of a course → null → no "Next" button.
    val nextTopicId: String? = remember(topicId) {
        // With no topic, the remember block returns null, so no Next button is shown.
        val current = topic ?: return@remember null
        val course = CurriculumRepo.courseFor(current.grade, current.subject)
        // moduleIndex is treated as 1-based, and a topic without a lesson ref is treated as module
        // 1. For example, module 2 reads course.modules[1].
        val currentModule = CurriculumRepo.lessonRef(topicId)?.moduleIndex ?: 1
        // Search current module first, then the next module.
        val mod = course.modules.getOrNull(currentModule - 1)
        val sameModuleNext = mod?.topicIds?.let { ids ->
            val pos = ids.indexOf(topicId)
            // If topicId is at index 2 of [a, b, c], getOrNull(3) is null and the search moves on
            // to the next module. If topicId is not in the list, indexOf gives -1, so getOrNull(0)
            // returns the module's first topic.
            ids.getOrNull(pos + 1)
        }
        // Because the module index is 1-based, getOrNull(currentModule) is the following module.
        // Past the last module, or with an empty topic list, this yields null.
        sameModuleNext ?: run {
            // First topic of the following module.
            course.modules.getOrNull(currentModule)?.topicIds?.firstOrNull()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(spec.heroGradient)
            .verticalScroll(rememberScrollState()).statusBarsPadding().padding(Space.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(Space.xxl))
        Text("🎉", fontSize = 64.sp)
        Spacer(Modifier.height(Space.sm))
        Text(set.greatWork, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(Space.md))
        Row {
            // Always draws three slots, filling those with i < stars. A stars value above 3 shows
            // three full stars, and 0 or less shows none.
            for (i in 0 until 3) {
                Text(
                    if (i < stars) "⭐" else "☆", fontSize = 48.sp,
                    color = if (i < stars) Color.White else Color.White.copy(alpha = 0.4f),
                )
            }
        }
        Spacer(Modifier.height(Space.sm))
        // fmt fills the "pct" placeholder in the localized template with the score percentage.
        Text(fmt(set.percentCorrect, "pct" to pct), color = Color.White.copy(alpha = 0.95f),
             fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Space.xs))
        // Tier indicator chip + points earned.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tier 1 maps to Explorer and tier 3 to Champion. Every other value, 2 included, maps
            // to Challenger.
            Pill(
                text = when (tier) { 1 -> set.tierExplorer; 3 -> set.tierChampion; else -> set.tierChallenger },
                color = Color.White.copy(alpha = 0.22f),
            )
            Spacer(Modifier.width(Space.sm))
            // Same fmt substitution as above, here with the "n" placeholder for points earned.
            Pill(text = fmt(set.pointsEarned, "n" to points), color = Color.White.copy(alpha = 0.22f))
        }
        Spacer(Modifier.height(Space.xl))

        // Review missed questions with the correct answer.
        if (topic != null && missed.isNotEmpty()) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp),
                    color = Color.White.copy(alpha = 0.96f)) {
                Column(modifier = Modifier.padding(Space.lg)) {
                    SectionLabel(set.reviewMissed)
                    Spacer(Modifier.height(Space.sm))
                    // distinct() lists each missed activity once. Indexes outside topic.activities
                    // are skipped by return@forEach instead of throwing.
                    missed.distinct().forEach { idx ->
                        val act = topic.activities.getOrNull(idx) ?: return@forEach
                        Column(modifier = Modifier.padding(vertical = Space.xs)) {
                            // The prompt is shown in the current language through promptL, and the
                            // line below it gives the answer from correctAnswerText.
                            Text(act.promptL(lang), color = Ink.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(correctAnswerText(act, set), color = Ink.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(Space.lg))
        }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(modifier = Modifier.padding(Space.lg).fillMaxWidth()) {
                if (nextTopicId != null) {
                    // The content lambda calls the factory's result with this RowScope, so the
                    // label lays out as the button's row content.
                    Button(
                        onClick = ResultScreenHomeAndLesson(nav, nextTopicId),
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = spec.primary),
                    ) { ResultScreenNextLessonLabel(set)(this) }
                    Spacer(Modifier.height(Space.sm))
                }
                // Surface a tier-change suggestion when one is given.
                if (suggestion is com.lordavan.littlescholars.engine.TierSuggestion.Change) {
                    // Shown only for a Change suggestion, which is passed whole to the click
                    // factory along with the topic.
                    OutlinedButton(
                        onClick = ResultScreenSuggestedGame(nav, topicId, suggestion),
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(18.dp),
                    ) { ResultScreenSuggestionLabel(suggestion, set, spec)(this) }
                    Spacer(Modifier.height(Space.sm))
                }
                // Replays the same topic and tier rather than moving on to nextTopicId.
                TextButton(onClick = ResultScreenReplayGame(nav, topicId, tier), modifier = Modifier.fillMaxWidth()) {
                    ResultScreenPlayAgainLabel(set)(this)
                }
                // More lessons returns to the home screen.
                TextButton(onClick = ResultScreenHome(nav), modifier = Modifier.fillMaxWidth()) {
                    ResultScreenMoreLessonsLabel(set)(this)
                }
            }
        }
        Spacer(Modifier.height(Space.xxl))
    }
}

/**
 * Same mapping as the result screen's chip: tier 1 is Explorer, tier 3 is Champion, and everything
 * else is Challenger.
 */
private fun tierLabel(s: StringSet, tier: Int): String = when (tier) {
    1 -> s.tierExplorer; 3 -> s.tierChampion; else -> s.tierChallenger
}

/** Correct-answer line for the review list. */
private fun correctAnswerText(act: com.lordavan.littlescholars.content.Activity, s: StringSet): String =
    when (act) {
        is com.lordavan.littlescholars.content.Activity.Mcq -> act.options.getOrNull(act.answer).orEmpty()
        is com.lordavan.littlescholars.content.Activity.TrueFalse -> if (act.answer) s.trueLabel else s.falseLabel
        is com.lordavan.littlescholars.content.Activity.Spell -> act.word.uppercase()
        is com.lordavan.littlescholars.content.Activity.Count -> "${act.n}"
        is com.lordavan.littlescholars.content.Activity.Order -> act.answer.joinToString(" → ")
        is com.lordavan.littlescholars.content.Activity.Match -> act.pairs.joinToString(", ") { it.pairLabel() }
    }

/** One matched pair as "left → right" for the review list. */
private fun Pair<String, String>.pairLabel(): String = "$first → $second"

/* --------------------------------------------------------------- rewards */

// Badge ids and their emoji, in the order they appear on the rewards
// screen; the localized title + description come from badgeText.
val BADGE_IDS: List<Pair<String, String>> = listOf(
    "first_lesson" to "🌟",
    "lessons_10" to "📚",
    "star_25" to "⭐",
    "perfect" to "🏆",
    "tech_explorer" to "🚀",
    "homework_hero" to "🦸",
)

/**
 * Returns a pair of title to description for a badge id. An unknown id falls back to the "perfect"
 * badge's text rather than failing.
 */
fun badgeText(s: StringSet, id: String): Pair<String, String> = when (id) {
    "first_lesson" -> s.bFirstT to s.bFirstD
    "lessons_10"   -> s.bWormT to s.bWormD
    "star_25"      -> s.bStarT to s.bStarD
    "perfect"      -> s.bPerfectT to s.bPerfectD
    "tech_explorer" -> s.bTechT to s.bTechD
    "homework_hero" -> s.bHwT to s.bHwD
    else -> s.bPerfectT to s.bPerfectD
}

/**
 * The stats begin at zero and the badge set begins empty. The first frame shows these until the
 * effect below has read the store.
 */
@Composable
fun RewardsScreen(nav: Nav) {
    val spec = LocalTheme.current
    val set = LocalStrings.current
    // Store may be missing (e.g. in previews); values then fall back to
    // zero / empty.
    val store = LocalStore.current
    val activeChildId = LocalActiveChildId.current
    var stars by remember { mutableStateOf(0) }
    var lessons by remember { mutableStateOf(0) }
    var streak by remember { mutableStateOf(0) }
    var earned by remember { mutableStateOf(emptySet<String>()) }
    // Re-runs whenever the active child changes. Stars and lessons switch to per-child totals,
    // while streak and badges are always read store-wide.
    LaunchedEffect(activeChildId) {
        // Scope aggregates to the active profile when one is set.
        stars = if (activeChildId != null) store?.totalStarsForChild(activeChildId) ?: 0
                else store?.totalStars() ?: 0
        lessons = if (activeChildId != null) store?.completedTopicsForChild(activeChildId) ?: 0
                  else store?.completedTopics() ?: 0
        streak = store?.streak() ?: 0
        earned = store?.badges() ?: emptySet()
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(set.myStars, { nav.back() }, set.learnedHeadline)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // Each card takes weight(1f), so the three split the row's width evenly.
                StatCard("⭐", stars.toString(), set.stars, spec.accent, Modifier.weight(1f))
                StatCard("📚", lessons.toString(), set.lessons, spec.primary, Modifier.weight(1f))
                // The streak card's colour comes from spec.tile(1) rather than a named theme
                // colour.
                StatCard("🔥", streak.toString(), set.dayStreak, spec.tile(1), Modifier.weight(1f))
            }
            Spacer(Modifier.height(Space.sm))
            SectionLabel(set.badges)
            // Rows follow BADGE_IDS order. A badge not yet earned shows a padlock and a faint
            // title, but its description is still shown.
            BADGE_IDS.forEach { (id, emoji) ->
                val got = id in earned
                val (title, desc) = badgeText(set, id)
                SoftCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (got) emoji else "🔒", fontSize = 34.sp)
                        Spacer(Modifier.width(Space.md))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(title, color = if (got) Ink.text else Ink.faint, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(desc, color = Ink.muted, fontSize = 12.sp)
                        }
                        // The Earned pill appears only on badges whose id is in the earned set.
                        if (got) Pill(set.earned, Ink.success)
                    }
                }
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so the weight set by the row is applied before
 * the clip, the tint at 14% alpha of the given colour, and the padding.
 */
@Composable
private fun StatCard(emoji: String, value: String, label: String, color: Color, modifier: Modifier) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(20.dp)).background(color.copy(alpha = 0.14f)).padding(Space.md),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 26.sp)
            Text(value, color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Text(label, color = Ink.muted, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}

/* -------------------------------------------------------------- settings */

@Composable
private fun AccountCard(nav: Nav) {
    val set = LocalStrings.current
    val spec = LocalTheme.current
    val context = LocalContext.current
    // This scope is handed to the sign-out click factory, so that work it launches is tied to this
    // card's composition.
    val scope = rememberCoroutineScope()
    // Signed-in state is read once; flipping it on sign-out recomposes the
    // card and re-reads the account e-mail.
    val signedIn = remember { mutableStateOf(com.lordavan.littlescholars.auth.SecureTokenStore.isSignedIn(context)) }
    // Keyed on signedIn.value, so the e-mail is read again each time that flag changes. A null
    // e-mail is shown as an empty string.
    val email = remember(signedIn.value) { com.lordavan.littlescholars.auth.SecureTokenStore.accountEmail(context) }

    SoftCard {
        SectionLabel(set.accountSection)
        Spacer(Modifier.height(Space.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                if (signedIn.value) {
                    Text(
                        fmt(set.signedInAs, "email" to (email ?: "")),
                        color = Ink.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(set.playOffline, color = Ink.muted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(Space.md))
        // Manage profiles is shown whether or not the user is signed in.
        BigButton(set.manageProfiles, onClick = AccountCardChildPicker(nav))
        Spacer(Modifier.height(Space.sm))
        if (signedIn.value) {
            // The sign-out factory gets the MutableState itself rather than its value, along with
            // the scope and context.
            GhostButton(set.signOut, onClick = AccountCardLogoutClick(scope, context, signedIn))
        } else {
            GhostButton(set.signIn, onClick = AccountCardSignIn(nav))
        }
    }
}

/**
 * Until the effect below has read Prefs, the field shows an empty name and the switch shows
 * read-aloud as on.
 */
@Composable
fun SettingsScreen(nav: Nav) {
    val spec = LocalTheme.current
    val set = LocalStrings.current
    val lang = LocalLang.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val setLang = LocalLangController.current
    val setTheme = LocalThemeController.current
    val speaker = LocalSpeaker.current
    // Load the saved child name and TTS setting.
    val name = remember { mutableStateOf("") }
    var ttsOn by remember { mutableStateOf(true) }
    // Keyed on Unit, so the saved values load once per entry into composition. Later edits are not
    // overwritten by this load.
    LaunchedEffect(Unit) {
        name.value = com.lordavan.littlescholars.util.Prefs.childName(context)
        ttsOn = com.lordavan.littlescholars.util.Prefs.ttsEnabled(context)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(set.settings, { nav.back() })
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.lg),
        ) {
            // Account card: sign-in state plus a sign-in / sign-out button.
            AccountCard(nav)

            SoftCard {
                SectionLabel(set.childName)
                Spacer(Modifier.height(Space.sm))
                // Every keystroke goes through SettingsNameChanged, which receives the scope, the
                // name state and the context.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = SettingsNameChanged(scope, name, context),
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(set.typeName) },
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                    ),
                )
            }
            SoftCard {
                SectionLabel(set.language)
                Spacer(Modifier.height(Space.md))
                // The language row gets the current language and the setter from
                // LocalLangController.
                LangSwitcherRow(lang, setLang)
            }
            SoftCard {
                SectionLabel(set.colourTheme)
                Spacer(Modifier.height(Space.md))
                // The theme row gets the current theme spec and the setter from
                // LocalThemeController.
                ThemeSwitcherRow(spec, setTheme)
            }
            SoftCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(set.readAloud, color = Ink.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(set.readAloudSub, color = Ink.muted, fontSize = 12.sp)
                    }
                    // Flips local state and the live speaker first, so the switch and speech react
                    // at once. The preference is saved afterwards in a coroutine. A null speaker
                    // only skips the live change.
                    Switch(
                        checked = ttsOn,
                        onCheckedChange = { newValue ->
                            ttsOn = newValue
                            speaker?.enabled = newValue
                            scope.launch {
                                // Saving runs in the scope remembered for this screen, so the
                                // Switch callback itself never waits on storage.
                                com.lordavan.littlescholars.util.Prefs.setTts(context, newValue)
                            }
                        },
                    )
                }
            }
            // The about line is centred in a full-width box below the setting cards.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(set.aboutLine, color = Ink.faint, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(Space.xl))
        }
    }
}
