/*
 * Follows ConnectivityManager's default network through its callback. The current state is read
 * once when monitoring starts, then each callback updates it.
 */
package com.alvodex.ojtranslator.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DefaultNetworkConnectivityMonitor(context: Context) : NetworkConnectivityMonitor {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val _isOnline = MutableStateFlow(false)
    override val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()
    private var callback: ConnectivityManager.NetworkCallback? = null

    /**
     * A second call while a callback is registered returns at once, so at most one callback is
     * ever registered. The first value comes from the active network's capabilities; no active
     * network or no capabilities reads as offline.
     */
    override fun startMonitoring() {
        if (callback != null) return
        _isOnline.value = connectivityManager.activeNetwork?.let { hasInternet(connectivityManager.getNetworkCapabilities(it)) } ?: false
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Reports online as soon as a default network appears, before its capabilities are
            // known; onCapabilitiesChanged then sets it back to false if that network lacks
            // internet.
            override fun onAvailable(network: Network) {
                _isOnline.value = true
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                _isOnline.value = hasInternet(capabilities)
            }

            // Losing the default network reads as offline until another becomes available.
            override fun onLost(network: Network) {
                _isOnline.value = false
            }
        }
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    /**
     * After stopping, isOnline keeps its last value, and startMonitoring can register again.
     */
    override fun stopMonitoring() {
        callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        callback = null
    }

    private fun hasInternet(capabilities: NetworkCapabilities?): Boolean =
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
