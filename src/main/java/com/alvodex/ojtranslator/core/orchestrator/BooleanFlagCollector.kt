/*
 * Despite its general name, this collector writes each emitted Boolean only into
 * outputCaptureSilent in the UI state.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BooleanFlagCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        orchestrator._uiState.update { it.copy(outputCaptureSilent = value) }
    }
}
