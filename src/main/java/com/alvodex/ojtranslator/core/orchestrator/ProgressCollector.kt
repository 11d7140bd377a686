/*
 * Stores each emitted progress value in translationProgress of the orchestrator's UI state, as is,
 * without clamping or range checks.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects translation progress into [TranslationUiState.translationProgress]. */
private class ProgressCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Float> {
    override suspend fun emit(progress: Float) {
        orchestrator._uiState.update { it.copy(translationProgress = progress) }
    }
}
