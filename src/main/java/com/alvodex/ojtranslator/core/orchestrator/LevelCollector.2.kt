/*
 * Writes each emitted input level into inputAudioLevel unchanged, without clamping or smoothing.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LevelCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        orchestrator._uiState.update { it.copy(inputAudioLevel = value) }
    }
}
