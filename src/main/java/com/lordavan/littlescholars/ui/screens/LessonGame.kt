package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.engine.LessonEngine
import com.lordavan.littlescholars.sync.SyncClient
import com.lordavan.littlescholars.ui.BigButton
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StarRow
import com.lordavan.littlescholars.ui.fmt

/**
 * The lesson picker: the topic as a header, the unit + objective, the child's best for this topic,
 * a lock notice when the lesson is not unlocked yet, and a 3-card tier picker. Tiers come from the
 * topic's activities, the default tier from the profile, and Start enqueues enrolment + opens the game.
 */
@Composable
fun LessonScreen(nav: Nav, topicId: String) {
    val c = LocalTheme.current
    val s = LocalStrings.current
    val lang = LocalLang.current
    val store = LocalStore.current
    val childId = LocalActiveChildId.current
    val topic = remember(topicId) { CurriculumRepo.topicById(topicId) }
    // Without the topic or the store there is nothing to show, so the placeholder replaces the
    // whole screen.
    if (topic == null || store == null) { ComingSoon(); return }
    val facade = remember(store, childId) { ProgressFacade(store, childId) }
    val course = remember(topic.grade, topic.subject) { CurriculumRepo.courseFor(topic.grade, topic.subject) }
    val ref = remember(topicId) { CurriculumRepo.lessonRef(topicId) }
    // moduleIndex is 1-based; getOrNull yields null for an out-of-range index, which hides the
    // unit line instead of throwing.
    val module = ref?.let { course.modules.getOrNull(it.moduleIndex - 1) }
    val tiers = remember(topic) { LessonEngine.availableTiers(topic.activities) }
    val profile = remember(childId) { childId?.let { store.childById(it) } }
    val stars = facade.topicStars(topicId)
    // The profile's default tier wins only if this topic offers it; otherwise tier 2, otherwise
    // the lowest offered. This assumes the topic offers at least one tier, since first() throws on
    // an empty list.
    val defaultTier = profile?.difficultyDefault?.takeIf { it in tiers } ?: if (2 in tiers) 2 else tiers.first()
    // Keyed on topicId only, so the child's pick survives recomposition, and defaultTier is read
    // once per topic; later profile changes do not reset it.
    val selectedTier = remember(topicId) { mutableStateOf(defaultTier) }
    // Guests (no active child) and free-roam profiles are never locked; a missing profile counts
    // as not free-roam. The unlock check looks up stars per topic through the facade.
    val locked = childId != null && profile?.freeRoam != true &&
        !isLessonUnlocked(course, topicId) { facade.topicStars(it) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar(topic.titleL(lang), onBack = { nav.back() },
            subtitle = ref?.let { fmt(s.lessonLabel, "label" to it.label) } ?: s.learnFirst)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // ── The unit ─────────────────────────────────────────────────────────────
            if (module != null) {
                Text(fmt(s.unitLabel, "n" to (ref?.moduleIndex ?: 1)) + ": " + module.titleL(lang),
                    color = Ink.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Space.xs))
            }
            // ── The objective — what you will learn ──────────────────────────────────
            val objective = topic.objectiveL(lang) ?: module?.objectiveL(lang)
            if (objective != null) {
                SoftCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("🎯", fontSize = 22.sp)
                        Spacer(Modifier.width(Space.sm))
                        Text(objective, color = Ink.text, fontSize = 15.sp,
                            lineHeight = 21.sp, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(Space.md))
            }
            // Zero stars means never completed, so the best-so-far row is omitted.
            if (stars > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s.bestSoFar, color = Ink.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(Space.sm)); StarRow(stars, size = 16)
                }
                Spacer(Modifier.height(Space.md))
            }
            if (locked) {
                // The unlock gate: a lock card instead of the tier picker.
                Spacer(Modifier.height(Space.lg))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🔒", fontSize = 48.sp)
                        Spacer(Modifier.height(Space.md))
                        Text(s.lockedTitle, color = Ink.text, fontSize = 16.sp,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(Space.xs))
                        Text(s.lockedHint, color = Ink.muted, fontSize = 13.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            } else {
                SectionLabel(s.pickDifficulty)
                Spacer(Modifier.height(Space.sm))
                // ── The 3-card tier picker ────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(Space.sm),
                    horizontalAlignment = Alignment.Start) {
                    // All three cards always render; a tier the topic lacks is passed as
                    // unavailable rather than hidden.
                    TierCard(1, s.tierExplorer, s.tierExplorerSub, selectedTier.value == 1, 1 in tiers) { selectedTier.value = 1 }
                    TierCard(2, s.tierChallenger, s.tierChallengerSub, selectedTier.value == 2, 2 in tiers) { selectedTier.value = 2 }
                    TierCard(3, s.tierChampion, s.tierChampionSub, selectedTier.value == 3, 3 in tiers) { selectedTier.value = 3 }
                }
                Spacer(Modifier.height(Space.xl))
                // Enrolment is queued only for an active child, before navigating; a guest still
                // opens the game.
                BigButton(text = s.startLesson, onClick = {
                    if (childId != null) SyncClient.enqueueEnrol(store, childId, course.id)
                    nav.go(Screen.Game(topicId, selectedTier.value))
                })
            }
            Spacer(Modifier.height(Space.xxl))
        }
    }
}
