/*
 * Runs the supplied lambda each time the system reports a network that has internet access and has
 * passed validation. start registers a single callback with ConnectivityManager and stop
 * unregisters it. A flag guards both, so repeated calls do nothing. A failed registration leaves
 * the flag false.
 */
package com.lordavan.littlescholars.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Fires [onAvailable] whenever connectivity (re)appears. Safe to call start()/stop() repeatedly.
 */
class NetworkWatcher(context: Context, private val onAvailable: () -> Unit) {
    private val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var registered = false

    /**
     * The same callback instance is kept, so stop can unregister exactly the one that start
     * registered.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // May fire again for each network that becomes available, and may run off the main thread.
        override fun onAvailable(network: Network) { onAvailable.invoke() }
    }

    fun start() {
        if (registered) return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build()
            cm.registerNetworkCallback(request, callback)
            // Set only after registration succeeds, so a start that threw can be retried later.
            registered = true
        } catch (_: Exception) { /* worst case we just don't get the callback */ }
    }

    fun stop() {
        if (!registered) return
        try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) {}
        // Cleared even if unregistering threw, so a later start will register again.
        registered = false
    }
}
