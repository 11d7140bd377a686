/*
 * Stores each capture-diagnostics snapshot as captureDiagnostics in the UI state, replacing the
 * previous snapshot whole instead of merging its fields.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class DiagnosticsCollector(
    private val uiState: MutableStateFlow<TranslationUiState>,
) : FlowCollector<AudioCaptureDiagnostics> {
    override suspend fun emit(diagnostics: AudioCaptureDiagnostics) =
        uiState.update { it.copy(captureDiagnostics = diagnostics) }
}
