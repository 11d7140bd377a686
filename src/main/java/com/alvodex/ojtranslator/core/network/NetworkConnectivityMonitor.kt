/*
 * Connectivity as a state flow: true while the device's default network reaches the internet.
 */
package com.alvodex.ojtranslator.core.network

import kotlinx.coroutines.flow.StateFlow

interface NetworkConnectivityMonitor {
    val isOnline: StateFlow<Boolean>
    fun startMonitoring()
    fun stopMonitoring()
}
