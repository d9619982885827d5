/*
 * Logout click handler that launches a coroutine in the given scope, logs out through AuthClient
 * with the given context, then marks the shared signed-in state false.
 */
package com.lordavan.littlescholars.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavan.littlescholars.auth.AuthClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountCardLogoutClick(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val signedIn: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            AuthClient.logout(ctx)
            // Runs only after the logout call returns, so observers see signed-out afterwards.
            signedIn.value = false
        }
    }
}
