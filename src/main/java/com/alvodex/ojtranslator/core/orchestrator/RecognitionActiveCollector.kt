/*
 * Copies each recognition on or off value into isRecognitionActive in the UI state and leaves the
 * other fields unchanged.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecognitionActiveCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) = orchestrator._uiState.update { it.copy(isRecognitionActive = active) }
}
