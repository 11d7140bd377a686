package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor

/** Mirrors the monitor's online state into the UI state; never returns. */
internal suspend fun NetworkConnectivityMonitor.watchNetworkOnline(
    orchestrator: ConversationalPipelineOrchestrator,
): Nothing = isOnline.collect(NetworkOnlineCollector(orchestrator._uiState))
