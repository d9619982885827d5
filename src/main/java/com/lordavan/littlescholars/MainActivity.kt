/*
 * MainActivity boots the app and hands app-wide objects to every screen; AppRoot draws whichever
 * screen sits on top of the Nav stack. Before composition, onCreate creates the speaker and the
 * store and loads bundled curriculum, explore and picture-match content. Inside setContent,
 * effects restore theme, language, voice and active child from storage, refresh content, and sync
 * account data when signed in. The results are held in Compose state and provided through
 * CompositionLocals. Screens appear only after the boot effect sets the booted flag.
 */
package com.lordavan.littlescholars

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.ThemeSpec
import com.lordavan.littlescholars.auth.SecureTokenStore
import com.lordavan.littlescholars.content.ContentSync
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.content.PictureMatchRepo
import com.lordavan.littlescholars.sync.SyncClient
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.langById
import com.lordavan.littlescholars.ui.PinkTheme
import com.lordavan.littlescholars.ui.stringsFor
import com.lordavan.littlescholars.ui.themeById
import com.lordavan.littlescholars.util.LocalSpeaker
import com.lordavan.littlescholars.util.NetworkWatcher
import com.lordavan.littlescholars.util.Prefs
import com.lordavan.littlescholars.util.Speaker
import com.lordavan.littlescholars.util.UpdateGate
import kotlinx.coroutines.launch

/**
 * The app's single app-wide objects, handed down via CompositionLocal.
 * Screens only need the ones they touch.
 */
internal val LocalThemeController = staticCompositionLocalOf<(ThemeSpec) -> Unit> { {} }
/**
 * The default is a no-op, so a language change made outside the provider does nothing; the working
 * setter is supplied in MainActivity.
 */
internal val LocalLangController = staticCompositionLocalOf<(Lang) -> Unit> { {} }
/** The persisted data store. */
internal val LocalStore = staticCompositionLocalOf<Store?> { null }
/** The id of the active child — which profile the game is playing as. */
internal val LocalActiveChildId = staticCompositionLocalOf<String?> { null }
/**
 * The default is a no-op. The provided setter updates the in-memory active child and persists it
 * in the store.
 */
internal val LocalSetActiveChild = staticCompositionLocalOf<(String?) -> Unit> { {} }

/** Maps a [ThemeSpec] onto a Material light color scheme so screens can use
 *  Material components without referencing the custom color palette directly. */
@Composable
private fun AppMaterial(spec: ThemeSpec, content: @Composable () -> Unit) {
    // onPrimary is always white, whatever the theme, so the primary colour of each theme must
    // contrast with white text.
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
 * Nav is a state list, so any push, pop or replace recomposes this function and shows the new top
 * screen.
 */
@Composable
fun AppRoot() {
    // It is held with remember, not rememberSaveable, so the stack lasts only as long as this
    // composition.
    val nav = remember { Nav() }
    // Back is intercepted only while more than one screen is stacked. At Home, the system back
    // behaviour applies.
    BackHandler(enabled = nav.stack.size > 1) { nav.back() }

    // Each branch unpacks the destination's arguments and passes them, together with nav, to that
    // screen. Result alone carries seven values.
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

/**
 * It owns the speaker, the network watcher and the store for the activity's lifetime, and releases
 * the first two in onDestroy.
 */
class MainActivity : ComponentActivity() {

    /**
     * Nullable so onDestroy can shut it down and clear it; it is passed to screens through
     * LocalSpeaker.
     */
    private var speaker: Speaker? = null
    /**
     * Kept in a field so onDestroy can stop the watcher even if the composition's dispose has not
     * run.
     */
    private var networkWatcher: NetworkWatcher? = null
    private var store: Store? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before any content is set.
        super.onCreate(savedInstanceState); enableEdgeToEdge()
        speaker = Speaker(this)
        // The non-null local is what the effects and setters capture; the nullable field feeds
        // LocalStore.
        val localStore = Store(this)
        store = localStore
        // Load bundled content synchronously; a background sync may refresh
        // it later with another reload.
        CurriculumRepo.ensureLoaded(this)
        ExploreRepo.ensureLoaded(this)
        PictureMatchRepo.ensureLoaded(this)
        setContent {
            val ctx = LocalContext.current
            val scope = rememberCoroutineScope()
            // These defaults (pink theme, English, no child) apply only until the boot effect
            // reads the stored values.
            val themeState = remember { mutableStateOf(PinkTheme) }
            val langState = remember { mutableStateOf(Lang.EN) }
            val booted = remember { mutableStateOf(false) }
            // The active child, seeded from the store at boot.
            val activeChildState = remember { mutableStateOf<String?>(null) }
            // Runs once per composition. For example, a stored language that maps to UR gives the
            // speaker "ur"; any other gives "en".
            LaunchedEffect(Unit) {
                themeState.value = themeById(Prefs.theme(ctx))
                langState.value = langById(Prefs.lang(ctx))
                speaker?.enabled = Prefs.ttsEnabled(ctx)
                speaker?.lang = if (langState.value == Lang.UR) "ur" else "en"
                activeChildState.value = localStore.activeChildId()
                // Set last, so AppRoot never composes with the default theme, language or child.
                booted.value = true
            }
            // Content refresh: when newer content was synced, reload the
            // repos in place.
            LaunchedEffect(Unit) {
                // The three repos reload only when sync reports newer content. Otherwise the
                // bundled data loaded in onCreate stays.
                if (ContentSync.sync(ctx)) {
                    CurriculumRepo.reload(ctx)
                    ExploreRepo.reload(ctx)
                    PictureMatchRepo.reload(ctx)
                }
            }
            // Sync at launch when signed in; re-sync whenever the network
            // returns or the children revision changes.
            LaunchedEffect(Unit) {
                // A one-off launch sync, skipped when signed out.
                if (SecureTokenStore.isSignedIn(ctx)) SyncClient.runFullSync(ctx, localStore)
            }
            // Each time the watcher fires its callback, a full sync is started, but only if the
            // user is signed in at that moment. The sync runs in the composition's scope, so it is
            // cancelled with the composition.
            DisposableEffect(Unit) {
                val watcher = NetworkWatcher(ctx) {
                    if (SecureTokenStore.isSignedIn(ctx)) {
                        scope.launch { SyncClient.runFullSync(ctx, localStore) }
                    }
                }
                // The watcher is also stopped when the effect leaves the composition.
                networkWatcher = watcher; watcher.start()
                onDispose { watcher.stop() }
            }
            // Reading intValue during composition subscribes to it, so every revision bump
            // restarts the effect below.
            val childRevision = com.lordavan.littlescholars.data.ChildrenBus.revision.intValue
            // It also runs on first composition, re-reading the active child so an id replaced
            // during relinking is picked up.
            LaunchedEffect(childRevision) {
                // A relinked child takes its server id, the active one included.
                activeChildState.value = localStore.activeChildId()
                if (SecureTokenStore.isSignedIn(ctx)) SyncClient.runFullSync(ctx, localStore)
            }
            // The in-memory theme changes at once, and only the theme id is persisted, in the
            // background.
            val setTheme: (ThemeSpec) -> Unit = { t ->
                themeState.value = t
                scope.launch { Prefs.setTheme(ctx, t.id) }
            }
            // Speech in progress is stopped before the voice language changes. The stored value is
            // "ur" or "en", the same mapping the boot effect uses.
            val setLang: (Lang) -> Unit = { l ->
                langState.value = l
                speaker?.stop()
                speaker?.lang = if (l == Lang.UR) "ur" else "en"
                scope.launch { Prefs.setLang(ctx, if (l == Lang.UR) "ur" else "en") }
            }

            // Keyed on localStore, this keeps one lambda instance across recompositions. That
            // matters because a new value for a static CompositionLocal recomposes everything
            // beneath it.
            val setActiveChild = remember(localStore) {
                { id: String? ->
                    activeChildState.value = id
                    localStore.setActiveChildId(id)
                }
            }
            // Urdu flips the layout direction to RTL.
            CompositionLocalProvider(
                LocalTheme provides themeState.value,
                LocalThemeController provides setTheme,
                LocalLang provides langState.value,
                LocalStrings provides stringsFor(langState.value),
                LocalLangController provides setLang,
                LocalSpeaker provides speaker,
                LocalStore provides store,
                LocalActiveChildId provides activeChildState.value,
                LocalSetActiveChild provides setActiveChild,
                LocalLayoutDirection provides if (langState.value == Lang.UR) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                // Both the Material scheme and the full-screen Surface take their colours from the
                // current theme, so a theme change repaints everything.
                AppMaterial(themeState.value) {
                    Surface(Modifier.fillMaxSize(), color = themeState.value.canvas) {
                        // Content waits until the stored preferences are loaded.
                        if (booted.value) UpdateGate { AppRoot() }
                    }
                }
            }
        }
    }

    /**
     * The speaker is shut down and the watcher stopped, and each field is nulled, before the
     * superclass finishes destruction.
     */
    override fun onDestroy() {
        speaker?.shutdown(); speaker = null
        networkWatcher?.stop(); networkWatcher = null
        super.onDestroy()
    }
}
