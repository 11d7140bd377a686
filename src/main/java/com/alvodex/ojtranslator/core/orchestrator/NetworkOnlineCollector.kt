/*
 * Copies each online or offline value from the connectivity flow into isOnline in the UI state,
 * replacing the previous value.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NetworkOnlineCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(online: Boolean) = orchestrator._uiState.update { it.copy(isOnline = online) }
}
