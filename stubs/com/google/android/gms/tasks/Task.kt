// Stand-in for Play services' Task (not served here): holds the work, which await() runs off the main thread.
package com.google.android.gms.tasks

class Task<T>(internal val work: () -> T) {
    /**
     * Each run() repeats the work; a Play services Task completes once.
     */
    fun run(): T = work()
}
