/*
 * Feeds right-side audio frames to speaker B's recognizer, dropping frames whenever TTS is
 * speaking or the session is paused.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector

class SpeakerRightSink(private val orchestrator: ConversationalPipelineOrchestrator) : FlowCollector<FloatArray> {
    override suspend fun emit(value: FloatArray) {
        if (!orchestrator.ttsEngine.isSpeaking.value && !orchestrator._uiState.value.isPaused) {
            orchestrator.dualSttManager.feedSpeakerB(value)
        }
    }
}
