/*
 * Mirrors speaker A's listening flag into the UI state and makes A the active speaker whenever A
 * starts listening.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.SpeakerId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects speaker-A listening updates and keeps
 * [TranslationUiState.isSpeakerAListening] and [TranslationUiState.activeSpeaker] in sync.
 */
private class SpeakerACollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<Boolean> {
    override suspend fun emit(speakingA: Boolean) {
        // A false value keeps the current activeSpeaker. For example, if B is active and A stops,
        // B stays active; only a true value switches the active speaker to A.
        orchestrator._uiState.update { state ->
            state.copy(
                isSpeakerAListening = speakingA,
                activeSpeaker = if (speakingA) SpeakerId.SPEAKER_A else state.activeSpeaker
            )
        }
    }
}
