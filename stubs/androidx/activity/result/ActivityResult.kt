// Stand-in for androidx.activity.result (not served here): a launcher and the two contracts the app
// uses, built on Intents so that the host (Robolectric's shadowOf(activity)) can answer them.
package androidx.activity.result

class ActivityResultLauncher<I> {
    /**
     * Before start is set, launch does nothing; androidx throws.
     */
    internal var start: (I) -> Unit = {}
    fun launch(input: I) = start(input)
}
