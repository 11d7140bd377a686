/*
 * Copies each emitted list of input devices into the orchestrator's UI state as inputMicrophones,
 * replacing the previous list; an empty list clears it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputDeviceListCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<List<AudioDeviceDescriptor>> {
    override suspend fun emit(value: List<AudioDeviceDescriptor>) {
        orchestrator._uiState.update { it.copy(inputMicrophones = value) }
    }
}
