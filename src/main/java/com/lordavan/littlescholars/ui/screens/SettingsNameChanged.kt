/*
 * Settings handler for name edits: it stores the new name in the shared state, then saves it to
 * Prefs in a coroutine launched in the given scope.
 */
package com.lordavan.littlescholars.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsNameChanged(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val ctx: Context,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        // Set synchronously before the launch, so the UI shows the new name without waiting for
        // storage.
        name.value = it
        scope.launch { Prefs.setChildName(ctx, it) }
    }
}
