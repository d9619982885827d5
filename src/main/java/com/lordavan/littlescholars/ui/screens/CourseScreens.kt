/*
 * Draws the app's home, a class's subjects and a course's lessons, and moves between them through
 * Nav with Screen targets. Content comes from CurriculumRepo, and progress comes from
 * ProgressFacade over the store for the active child. The subject and lesson screens read
 * CurriculumRepo.revision so that they redraw when the content reloads. The lesson list decides
 * each lock with isLessonUnlocked, which is fed the child's stars. EntryCard is the shared row
 * used on both home and subjects.
 */
package com.lordavan.littlescholars.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lordavan.littlescholars.LocalActiveChildId
import com.lordavan.littlescholars.LocalStore
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.data.ProgressFacade
import com.lordavan.littlescholars.homework.hwStrings
import com.lordavan.littlescholars.ui.Ink
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.Pill
import com.lordavan.littlescholars.ui.RoundIconButton
import com.lordavan.littlescholars.ui.SectionLabel
import com.lordavan.littlescholars.ui.SoftCard
import com.lordavan.littlescholars.ui.Space
import com.lordavan.littlescholars.ui.StarRow
import com.lordavan.littlescholars.ui.fmt
import com.lordavan.littlescholars.util.Prefs

/** One tappable entry: emoji, title and a short line. */
@Composable
private fun EntryCard(emoji: String, title: String, sub: String, onClick: () -> Unit) {
    // The onClick makes the whole card tappable; the chevron at the end is decoration only.
    SoftCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 28.sp)
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                Text(title, color = Ink.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // An empty sub leaves only the title, centred against the emoji by the row.
                if (sub.isNotEmpty()) Text(sub, color = Ink.muted, fontSize = 13.sp)
            }
            Text("›", color = Ink.faint, fontSize = 22.sp)
        }
    }
}

/** Home: greeting, stars, the class choice and the other corners of the app. */
@Composable
fun HomeScreen(nav: Nav) {
    val s = LocalStrings.current
    val lang = LocalLang.current
    val ctx = LocalContext.current
    val store = LocalStore.current
    val childId = LocalActiveChildId.current
    // Starts empty and is filled once from Prefs after the first composition, so the first frame
    // may show the plain greeting.
    var name by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { name = Prefs.childName(ctx) }
    // The active child's name wins over the device-wide one.
    val child = remember(store, childId) { childId?.let { store?.childById(it) } }
    // With no active child, or an id the store can't find, shown falls back to the Prefs name. If
    // that is blank too, the plain greeting is used.
    val shown = child?.name ?: name
    // With no store the star count shows as 0.
    val stars = store?.let { ProgressFacade(it, childId).totalStars() } ?: 0
    val hw = hwStrings(lang)
    // ur selects the inline English or Urdu texts of the Explore and Picture Match tiles.
    val ur = lang == Lang.UR

    Column(Modifier.fillMaxSize()) {
        // fmt fills the name placeholder of greetingName with shown; a blank name uses greeting
        // instead.
        TopBar(if (shown.isBlank()) s.greeting else fmt(s.greetingName, "name" to shown),
            subtitle = s.tagline, trailing = { RoundIconButton("⚙️", OpenSettingsAction(nav)) })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            EntryCard("⭐", s.myStars, fmt(s.earnedCount, "n" to stars)) { nav.openRewards() }
            // The subtitle is empty when no child is active, so the card shows just its title.
            EntryCard("🧒", s.whoIsPlaying, child?.name ?: "", OpenChildPickerAction(nav))
            SectionLabel(s.chooseClass)
            // One entry per grade, in the repository's order; each opens that grade's subjects.
            CurriculumRepo.grades().forEach { g ->
                EntryCard(g.emoji, g.nameL(lang), g.short) { nav.go(Screen.Subjects(g.id)) }
            }
            SectionLabel(s.forParents)
            EntryCard("🤖", s.aiCards, s.aiFlashSub) { nav.go(Screen.Flashcards) }
            EntryCard("📝", hw.tileTitle, hw.tileSubtitle + " · " + hw.tileStart) { nav.go(Screen.Homework) }
            EntryCard("🚀", if (ur) "ٹیکنالوجی کی سیر" else "Explore Tech",
                if (ur) "کمپیوٹر · انٹرنیٹ · AI" else "Computers · The Internet · AI") { nav.go(Screen.Explore) }
            EntryCard("🖼️", if (ur) "تصویر ملائیں" else "Picture Match",
                if (ur) "تصویر اور لفظ جوڑیں" else "Match pictures and words") { nav.go(Screen.PictureMatch) }
        }
    }
}

/** The subjects a class offers, each with its lesson count. */
@Composable
fun SubjectsScreen(nav: Nav, grade: String) {
    val s = LocalStrings.current
    val lang = LocalLang.current
    CurriculumRepo.revision.intValue // recompose when the content is reloaded
    Column(Modifier.fillMaxSize()) {
        // Falls back to the raw grade id when the repo has no such grade, so an unknown grade
        // still shows its id.
        TopBar(CurriculumRepo.grade(grade)?.nameL(lang) ?: grade, onBack = { nav.back() }, subtitle = s.pickSubject)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Only subjects the grade offers are listed. A subject with zero topics still appears,
            // marked comingSoon instead of a count.
            CurriculumRepo.offeredSubjects(grade).forEach { subj ->
                val n = CurriculumRepo.topicCount(grade, subj.id)
                EntryCard(subj.emoji, CurriculumRepo.displayName(subj.id, grade, lang),
                    if (n > 0) fmt(s.lessonsCount, "n" to n) else s.comingSoon) {
                    nav.go(Screen.Topics(grade, subj.id))
                }
            }
        }
    }
}

/** A course: its units, each with its objective and lessons (label, stars, lock). */
@Composable
fun TopicsScreen(nav: Nav, grade: String, subject: String) {
    val s = LocalStrings.current
    val lang = LocalLang.current
    val store = LocalStore.current
    val childId = LocalActiveChildId.current
    CurriculumRepo.revision.intValue // recompose when the content is reloaded
    val course = CurriculumRepo.courseFor(grade, subject)
    Column(Modifier.fillMaxSize()) {
        TopBar(CurriculumRepo.displayName(subject, grade, lang), onBack = { nav.back() },
            subtitle = CurriculumRepo.grade(grade)?.nameL(lang) ?: grade)
        // With no units or no store there is nothing to lock or score, so the placeholder is shown
        // and the rest of the column is skipped.
        if (course.modules.isEmpty() || store == null) { ComingSoon(); return@Column }
        val facade = ProgressFacade(store, childId)
        // For a child id the store does not know, profile is null, which counts as not free-roam
        // below, so its lessons can still lock.
        val profile = childId?.let { store.childById(it) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            course.modules.forEachIndexed { mi, m ->
                SectionLabel(fmt(s.unitLabel, "n" to (mi + 1)) + ": " + m.titleL(lang))
                // The objective line appears only when objectiveL gives a value.
                m.objectiveL(lang)?.let { Text("🎯 $it", color = Ink.muted, fontSize = 13.sp) }
                m.topicIds.forEachIndexed { li, id ->
                    val topic = CurriculumRepo.topicById(id) ?: return@forEachIndexed
                    // The same rule as the lesson page: guests and free-roam profiles are never locked.
                    val locked = childId != null && profile?.freeRoam != true &&
                        !isLessonUnlocked(course, id) { facade.topicStars(it) }
                    // Without a lesson reference the label is built from positions: the third
                    // lesson of the second unit reads 2.3.
                    val label = CurriculumRepo.lessonRef(id)?.label ?: "${mi + 1}.${li + 1}"
                    // A locked card still opens the lesson on tap. Here the lock only changes the
                    // pill colour and swaps the stars for a padlock.
                    SoftCard(Modifier.fillMaxWidth(), onClick = { nav.go(Screen.Lesson(id)) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Pill(label, if (locked) Ink.faint else Ink.success)
                            Spacer(Modifier.width(Space.md))
                            Text(topic.titleL(lang), color = Ink.text, fontSize = 16.sp,
                                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // StarRow fills as many of its three stars as topicStars reports for
                            // this lesson.
                            if (locked) Text("🔒", fontSize = 18.sp) else StarRow(facade.topicStars(id), 16)
                        }
                    }
                }
            }
        }
    }
}
