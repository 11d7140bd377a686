/*
 * Mirrors speaker B's listening flag into the UI state and makes B the active speaker whenever B
 * starts listening.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.SpeakerId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects speaker-B listening updates and keeps
 * [TranslationUiState.isSpeakerBListening] and [TranslationUiState.activeSpeaker] in sync.
 */
private class SpeakerBCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Boolean> {
    override suspend fun emit(speakingB: Boolean) {
        // A false value keeps the current activeSpeaker. For example, if A is active and B stops,
        // A stays active; only a true value switches the active speaker to B.
        orchestrator._uiState.update { state ->
            state.copy(
                isSpeakerBListening = speakingB,
                activeSpeaker = if (speakingB) SpeakerId.SPEAKER_B else state.activeSpeaker
            )
        }
    }
}
