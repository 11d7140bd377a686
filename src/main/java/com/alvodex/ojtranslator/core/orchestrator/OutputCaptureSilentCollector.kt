/*
 * Writes each emitted Boolean into outputCaptureSilent in the UI state.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputCaptureSilentCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        orchestrator._uiState.update { it.copy(outputCaptureSilent = value) }
    }
}
