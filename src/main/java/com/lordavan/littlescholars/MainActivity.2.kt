package com.lordavan.littlescholars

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.lordavan.littlescholars.auth.SecureTokenStore
import com.lordavan.littlescholars.content.ContentSync
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.content.PictureMatchRepo
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.sync.SyncClient
import com.lordavan.littlescholars.ui.Lang
import com.lordavan.littlescholars.ui.LocalLang
import com.lordavan.littlescholars.ui.LocalStrings
import com.lordavan.littlescholars.ui.LocalTheme
import com.lordavan.littlescholars.ui.ThemeSpec
import com.lordavan.littlescholars.ui.langById
import com.lordavan.littlescholars.ui.pinkTheme
import com.lordavan.littlescholars.ui.stringsFor
import com.lordavan.littlescholars.ui.themeById
import com.lordavan.littlescholars.util.LocalSpeaker
import com.lordavan.littlescholars.util.NetworkWatcher
import com.lordavan.littlescholars.util.Prefs
import com.lordavan.littlescholars.util.Speaker
import com.lordavan.littlescholars.util.UpdateGate
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var speaker: Speaker? = null
    private var networkWatcher: NetworkWatcher? = null
    private var store: Store? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); enableEdgeToEdge()
        speaker = Speaker(this)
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
            val themeState = remember { mutableStateOf(pinkTheme) }
            val langState = remember { mutableStateOf(Lang.EN) }
            // Stays false until the preference effect below has assigned theme, language and
            // active child, so App never composes with the defaults.
            val booted = remember { mutableStateOf(false) }
            // The active child, seeded from the store at boot.
            val activeChildState = remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) {
                themeState.value = themeById(Prefs.theme(ctx))
                langState.value = langById(Prefs.lang(ctx))
                speaker?.enabled = Prefs.ttsEnabled(ctx)
                speaker?.lang = if (langState.value == Lang.UR) "ur" else "en"
                activeChildState.value = localStore.activeChildId()
                // Set last so that every value above is in place before App first composes.
                booted.value = true
            }
            // Content refresh: when newer content was synced, reload the
            // repos in place.
            LaunchedEffect(Unit) {
                // Repos are reloaded only when the sync reports a change; otherwise the bundled
                // load stands.
                if (ContentSync.sync(ctx)) {
                    com.lordavan.littlescholars.content.CurriculumRepo.reload(ctx)
                    com.lordavan.littlescholars.content.ExploreRepo.reload(ctx)
                    com.lordavan.littlescholars.content.PictureMatchRepo.reload(ctx)
                }
            }
            // Sync at launch when signed in; re-sync whenever the network
            // returns or the children revision changes.
            LaunchedEffect(Unit) {
                if (SecureTokenStore.isSignedIn(ctx)) SyncClient.runFullSync(ctx, localStore)
            }
            DisposableEffect(Unit) {
                val watcher = NetworkWatcher(ctx) {
                    if (SecureTokenStore.isSignedIn(ctx)) {
                        // The sync runs on the composition's scope, so a sync started by the
                        // network returning is cancelled when this composition is disposed.
                        scope.launch { SyncClient.runFullSync(ctx, localStore) }
                    }
                }
                // Kept in a field so onDestroy can stop it as well; stop may therefore be called
                // from both onDispose and onDestroy.
                networkWatcher = watcher; watcher.start()
                onDispose { watcher.stop() }
            }
            // Reading intValue here subscribes this composition, so each revision bump recomposes
            // and restarts the effect below, cancelling any sync still running for the previous
            // revision.
            val childRevision = com.lordavan.littlescholars.data.ChildrenBus.revision.intValue
            LaunchedEffect(childRevision) {
                if (SecureTokenStore.isSignedIn(ctx)) SyncClient.runFullSync(ctx, localStore)
            }
            // The state changes at once; the preference write runs in a coroutine, so the UI does
            // not wait on it.
            val setTheme: (ThemeSpec) -> Unit = { t ->
                themeState.value = t
                scope.launch { Prefs.setTheme(ctx, t.id) }
            }
            // Only UR maps to "ur"; every other language falls back to "en". This mapping also
            // appears in the boot effect and the persisted value, and all three must agree.
            val setLang: (Lang) -> Unit = { l ->
                langState.value = l
                speaker?.stop()
                speaker?.lang = if (l == Lang.UR) "ur" else "en"
                scope.launch { Prefs.setLang(ctx, if (l == Lang.UR) "ur" else "en") }
            }

            // Keyed on the store so the same lambda instance is provided across recompositions. It
            // updates the Compose state and the store together so that they stay in step.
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
                AppMaterial(themeState.value) {
                    Surface(Modifier.fillMaxSize(), color = themeState.value.canvas) {
                        // Content waits until the stored preferences are loaded.
                        if (booted.value) UpdateGate { App() }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Fields are nulled after release; LocalSpeaker supplies a nullable value, so readers must
        // handle null.
        speaker?.shutdown(); speaker = null
        networkWatcher?.stop(); networkWatcher = null
        super.onDestroy()
    }
}
