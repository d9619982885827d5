// Stand-in for androidx.activity's ComponentActivity (not served here): an android.app.Activity that
// keeps the composable handed to setContent, with LocalContext provided, for the host to show; back
// presses go to the callbacks that BackHandler registers; activity results go to the launchers that
// rememberLauncherForActivityResult registers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

/**
 * Unlike androidx's ComponentActivity, this extends Activity directly and is no LifecycleOwner,
 * ViewModelStoreOwner or SavedStateRegistryOwner, with no OnBackPressedDispatcher; back presses
 * and results go through the callbacks kept here.
 */
open class ComponentActivity : Activity() {
    /** What setContent was given, wrapped with this activity as LocalContext; the host composes it. */
    val content = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Enabled-state and action of each BackHandler, newest last. */
    val backCallbacks = mutableListOf<BackCallback>()

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x100

    class BackCallback(var enabled: Boolean, var onBack: () -> Unit)

    /** Registers a result callback and returns the request code to start the activity with. */
    fun registerForResult(callback: (Int, Intent?) -> Unit): Int {
        val code = nextRequestCode++
        resultCallbacks[code] = callback
        return code
    }

    fun unregisterForResult(code: Int) { resultCallbacks.remove(code) }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data)
        else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack()
        else @Suppress("DEPRECATION") super.onBackPressed()
    }
}

/** Edge-to-edge drawing has no meaning in the desktop window that shows the content. */
fun ComponentActivity.enableEdgeToEdge() {}
