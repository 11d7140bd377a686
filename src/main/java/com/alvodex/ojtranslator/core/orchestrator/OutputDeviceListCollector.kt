/*
 * Copies each emitted list of output devices into the orchestrator's UI state as
 * outputCaptureDevices, replacing the previous list; an empty list clears it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputDeviceListCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<List<AudioDeviceDescriptor>> {
    override suspend fun emit(value: List<AudioDeviceDescriptor>) {
        orchestrator._uiState.update { it.copy(outputCaptureDevices = value) }
    }
}
