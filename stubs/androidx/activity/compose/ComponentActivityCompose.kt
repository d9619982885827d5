// Stand-in for androidx.activity.compose (not served here): setContent, BackHandler and
// rememberLauncherForActivityResult on the ComponentActivity stand-in.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Ignores parent and, unlike androidx, sets no ComposeView as content view; the wrapped composable
 * is only stored.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    this.content.value = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

private fun Context.findActivity(): ComponentActivity? {
    var c: Context? = this
    while (c != null) {
        if (c is ComponentActivity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Returns without registering when no ComponentActivity is found, where androidx throws for a
    // missing back dispatcher owner.
    val activity = LocalContext.current.findActivity() ?: return
    val currentOnBack = rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback(enabled) { currentOnBack.value() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val context = LocalContext.current
    val activity = context.findActivity()
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(contract) { ActivityResultLauncher<I>() }
    DisposableEffect(activity, contract) {
        val code = activity?.registerForResult { resultCode, data ->
            currentOnResult.value(contract.parseResult(resultCode, data))
        }
        launcher.start = { input ->
            @Suppress("DEPRECATION")
            if (activity != null && code != null) activity.startActivityForResult(contract.createIntent(context, input), code)
        }
        onDispose { if (code != null) activity.unregisterForResult(code) }
    }
    return launcher
}
