/*
 * Copies each emitted input selection into the orchestrator's UI state as selectedInput, so the
 * latest emission always overwrites the previous one.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputSelectionCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<AudioInputSelection> {
    override suspend fun emit(value: AudioInputSelection) {
        orchestrator._uiState.update { it.copy(selectedInput = value) }
    }
}
