/*
 * Registers with the trimmed email and name, then logs in with the same credentials; either
 * failure shows its error and stops. On success it may start a background sync, then navigates
 * home and on to the child picker.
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

/**
 * Creates an account, then signs straight in.
 */
suspend fun performSignUp(
    ctx: Context, store: Store?, scope: CoroutineScope, nav: Nav,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    nameState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val reg = AuthClient.register(
        emailState.value.trim(), passwordState.value, nameState.value.trim(),
    )
    if (!reg.ok) {
        // This path returns before the later clear, so loading ends here.
        loadingState.value = false
        errorState.value = reg.error
        return
    }
    val r = AuthClient.login(ctx, emailState.value.trim(), passwordState.value)
    loadingState.value = false
    if (!r.ok) {
        errorState.value = r.error
        return
    }
    // Unlike sign-in, no children are saved locally first, and the sync is not awaited.
    if (store != null) scope.launch { syncAfterSignUp(ctx, store) }
    nav.home()
    nav.go(Screen.ChildPicker)
}
