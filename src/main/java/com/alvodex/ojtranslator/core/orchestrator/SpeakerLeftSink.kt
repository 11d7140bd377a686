/*
 * Forwards captured audio frames to speaker A's recognizer. Both gates are read again for each
 * frame, and a frame that fails them is dropped rather than buffered.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector

internal class SpeakerLeftSink(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<FloatArray> {
    override suspend fun emit(frame: FloatArray) {
        // Only feed to STT when TTS is not speaking and not in pause mode.
        if (!orchestrator.ttsEngine.isSpeaking.value && !orchestrator._uiState.value.isPaused) {
            orchestrator.dualSttManager.feedSpeakerA(frame)
        }
    }
}
