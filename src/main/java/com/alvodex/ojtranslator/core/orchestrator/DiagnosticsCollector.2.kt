/*
 * Stores each emitted capture diagnostics value in the orchestrator's UI state as
 * captureDiagnostics, replacing the earlier one rather than merging with it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DiagnosticsCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<AudioCaptureDiagnostics> {
    override suspend fun emit(value: AudioCaptureDiagnostics) {
        orchestrator._uiState.update { it.copy(captureDiagnostics = value) }
    }
}
