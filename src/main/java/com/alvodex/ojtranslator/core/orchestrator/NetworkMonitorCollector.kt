/*
 * Connects the network monitor's online flow to the orchestrator's UI state by collecting it with
 * a NetworkOnlineCollector.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor

/**
 * Collects [NetworkConnectivityMonitor.isOnline] and keeps [TranslationUiState.isOnline]
 * up to date.
 */
private class NetworkMonitorCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
    private val networkMonitor: NetworkConnectivityMonitor
) {
    /**
     * Suspends until the online flow completes or the calling coroutine is cancelled.
     */
    suspend fun collectOnline() {
        networkMonitor.isOnline.collect(NetworkOnlineCollector(orchestrator._uiState))
    }
}
