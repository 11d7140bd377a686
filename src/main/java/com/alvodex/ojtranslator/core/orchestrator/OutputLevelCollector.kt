/*
 * Writes each emitted output level into outputLevel in the UI state, overwriting the previous
 * value on every emission.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputLevelCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<Float> {
    override suspend fun emit(level: Float) = orchestrator._uiState.update { it.copy(outputLevel = level) }
}
