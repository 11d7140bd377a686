/*
 * Writes each emitted online flag into isOnline of the orchestrator's UI state; update retries the
 * copy if another writer changes the state first.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class NetworkOnlineCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Boolean> {

    override suspend fun emit(online: Boolean) {
        orchestrator._uiState.update { it.copy(isOnline = online) }
    }
}
