/*
 * Copies each emitted output selection into the orchestrator's UI state as selectedOutput, so the
 * latest emission always overwrites the previous one.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputSelectionCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<AudioOutputSelection> {
    override suspend fun emit(value: AudioOutputSelection) {
        orchestrator._uiState.update { it.copy(selectedOutput = value) }
    }
}
