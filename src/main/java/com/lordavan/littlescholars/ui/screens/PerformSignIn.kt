/*
 * Logs in with the trimmed email; on failure it shows the error and returns. Otherwise, given a
 * store, it saves each returned child as synced and launches a full sync, then navigates home and
 * on to the child picker.
 */
package com.lordavan.littlescholars.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.Nav
import com.lordavan.littlescholars.Screen
import com.lordavan.littlescholars.auth.AuthClient
import com.lordavan.littlescholars.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Signs in and — if [store] is provided — seeds the account's children + syncs everything. */
suspend fun performSignIn(
    ctx: Context, store: Store?, scope: CoroutineScope, nav: Nav,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val r = AuthClient.login(ctx, emailState.value.trim(), passwordState.value)
    // Cleared before the result check, so both outcomes end loading.
    loadingState.value = false
    if (!r.ok) {
        errorState.value = r.error
        return
    }
    if (store != null) {
        // One timestamp is shared by every child written in this pass.
        val now = System.currentTimeMillis()
        r.children.forEach { c ->
            store.upsertChild(
                id = c.id,
                name = c.name,
                avatar = c.avatar,
                grade = c.grade,
                difficultyDefault = c.difficultyDefault,
                freeRoam = c.freeRoam,
                synced = true,
                now = now,
            )
        }
        // Launched in the caller's scope, so the navigation below does not wait for the sync.
        scope.launch { syncAfterSignIn(ctx, store) }
    }
    nav.home()
    nav.go(Screen.ChildPicker)
}
