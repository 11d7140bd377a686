/*
 * Writes each emitted input level into inputLevel in the UI state, so the display always shows the
 * most recent value.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputLevelCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<Float> {
    override suspend fun emit(level: Float) = orchestrator._uiState.update { it.copy(inputLevel = level) }
}
