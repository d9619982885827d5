// Stand-in for kotlinx-coroutines-play-services' Task.await() (its Task type isn't served here).
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the work itself; the library's await only waits.
 */
suspend fun <T> Task<T>.await(): T = withContext(Dispatchers.IO) { run() }
