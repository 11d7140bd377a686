/*
 * Passes captured sample buffers to the speech-to-text engine. It checks the TTS speaking state
 * and the paused flag for every buffer, so buffers that arrive while either holds are discarded,
 * not queued.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector

internal class AudioFeedCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<FloatArray> {
    override suspend fun emit(value: FloatArray) {
        // Drop captured audio while TTS is speaking or the pipeline is paused
        if (!orchestrator.ttsEngine.isSpeaking.value && !orchestrator._uiState.value.isPaused) {
            orchestrator.sttEngine.feedAudio(value)
        }
    }
}
