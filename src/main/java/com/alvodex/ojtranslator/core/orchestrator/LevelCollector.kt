/*
 * Stores each emitted audio level in audioLevel of the orchestrator's UI state, unchanged, leaving
 * other fields untouched.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects the audio level into [TranslationUiState.audioLevel]. */
private class LevelCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Float> {
    override suspend fun emit(level: Float) {
        orchestrator._uiState.update { it.copy(audioLevel = level) }
    }
}

/** Writes each emitted input level into inputAudioLevel unchanged, without clamping or smoothing. */
internal class InputAudioLevelCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        orchestrator._uiState.update { it.copy(inputAudioLevel = value) }
    }
}
