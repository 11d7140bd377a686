/*
 * Copies each emitted Boolean into isGeoEnabled of the orchestrator's UI state and leaves all
 * other fields as they are.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class EnabledStateCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Boolean> {

    override suspend fun emit(enabled: Boolean) {
        orchestrator._uiState.update { it.copy(isGeoEnabled = enabled) }
    }
}
