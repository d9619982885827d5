package com.lordavan.littlescholars

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.ThemeSpec

/**
 * The app's single app-wide objects, handed down via CompositionLocal.
 * Screens only need the ones they touch.
 */
internal val LocalThemeController = staticCompositionLocalOf<(ThemeSpec) -> Unit> { {} }
/**
 * Like the theme controller, this defaults to a no-op, so a call made outside a provider is
 * silently ignored.
 */
internal val LocalLangController = staticCompositionLocalOf<(Lang) -> Unit> { {} }
/** The persisted data store. */
internal val LocalStore = staticCompositionLocalOf<Store?> { null }
/** The id of the active child — which profile the game is playing as. */
internal val LocalActiveChildId = staticCompositionLocalOf<String?> { null }
/**
 * The default ignores every call, including null, until a real setter is provided.
 */
internal val LocalSetActiveChild = staticCompositionLocalOf<(String?) -> Unit> { {} }

/** Maps a [ThemeSpec] onto a Material light color scheme so screens can use
 *  Material components without referencing the custom color palette directly. */
@Composable
private fun AppMaterial(spec: ThemeSpec, content: @Composable () -> Unit) {
    // onPrimary is fixed to white whatever spec.primary is; roles not set here keep Material's
    // light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = spec.primary,
            onPrimary = Color.White,
            secondary = spec.accent,
            background = spec.canvas,
            surface = spec.surface,
        ),
        content = content,
    )
}

/**
 * Shows exactly one screen, the top of the navigation stack.
 */
@Composable
fun AppRoot() {
    // remember keeps the same Nav and its history across recompositions; a fresh one would drop
    // back to Home each time.
    val nav = remember { Nav() }
    // Enabled only above the root, so back pressed at Home falls through to the system's default
    // handling.
    BackHandler(enabled = nav.stack.size > 1) { nav.back() }

    // Reading nav.current reads the state-backed stack, so go, back, home and replace all
    // recompose and swap the screen shown.
    when (val s = nav.current) {
        is Screen.Home -> com.lordavan.littlescholars.ui.screens.HomeScreen(nav)
        is Screen.Subjects -> com.lordavan.littlescholars.ui.screens.SubjectsScreen(nav, s.grade)
        is Screen.Topics -> com.lordavan.littlescholars.ui.screens.TopicsScreen(nav, s.grade, s.subject)
        is Screen.Lesson -> com.lordavan.littlescholars.ui.screens.LessonScreen(nav, s.topicId)
        is Screen.Game -> com.lordavan.littlescholars.ui.screens.GameScreen(nav, s.topicId, s.tier)
        is Screen.Result -> com.lordavan.littlescholars.ui.screens.ResultScreen(
            nav, s.topicId, s.tier, s.stars, s.pct, s.points, s.missed, s.suggestion,
        )
        is Screen.Rewards -> com.lordavan.littlescholars.ui.screens.RewardsScreen(nav)
        is Screen.Flashcards -> com.lordavan.littlescholars.ui.screens.FlashcardsScreen(nav)
        is Screen.Study -> com.lordavan.littlescholars.ui.screens.StudyScreen(nav, s.deckId)
        is Screen.Settings -> com.lordavan.littlescholars.ui.screens.SettingsScreen(nav)
        is Screen.Explore -> com.lordavan.littlescholars.ui.screens.ExploreHubScreen(nav)
        is Screen.ExploreTrack -> com.lordavan.littlescholars.ui.screens.ExploreTrackScreen(nav, s.trackId)
        is Screen.PictureMatch -> com.lordavan.littlescholars.ui.screens.PictureMatchScreen(nav)
        is Screen.Homework -> com.lordavan.littlescholars.ui.screens.HomeworkScreen(nav)
        is Screen.HomeworkPack -> com.lordavan.littlescholars.ui.screens.HomeworkPackScreen(nav, s.packId)
        is Screen.HomeworkGame -> com.lordavan.littlescholars.ui.screens.HomeworkGameScreen(nav, s.packId, s.kind)
        is Screen.SignIn -> com.lordavan.littlescholars.ui.screens.SignInScreen(nav)
        is Screen.SignUp -> com.lordavan.littlescholars.ui.screens.SignUpScreen(nav)
        is Screen.ChildPicker -> com.lordavan.littlescholars.ui.screens.ChildPickerScreen(nav)
        is Screen.AddChild -> com.lordavan.littlescholars.ui.screens.AddChildScreen(nav)
    }
}
