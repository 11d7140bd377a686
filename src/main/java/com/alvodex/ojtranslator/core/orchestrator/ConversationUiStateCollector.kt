/*
 * Copies the conversation-related fields of another orchestrator's UI state into the main
 * orchestrator's UI state. This happens only while the main state says conversational mode is on;
 * other fields such as device and network data stay as they are.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Bridges [ConversationalPipelineOrchestrator.uiState] → [TranslationPipelineOrchestrator._uiState].
 *
 * Only the conversation-relevant fields are taken from the conversational orchestrator's
 * state; all other fields of the main orchestrator's state are kept.
 */
internal class ConversationUiStateCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<TranslationUiState> {

    override suspend fun emit(state: TranslationUiState) {
        // The mode is read from the current value before the update, so emissions that arrive
        // outside conversational mode are dropped, not held back. The check and the update are two
        // separate steps.
        if (!orchestrator._uiState.value.isConversationalMode) return
        // If the incoming errorMessage is null, the existing error is kept, so an error set
        // elsewhere is not cleared; a non-null incoming error replaces it.
        orchestrator._uiState.update { current ->
            current.copy(
                isTranslating = state.isTranslating,
                isPaused = state.isPaused,
                partialTranscription = state.partialTranscription,
                finalizedTranscription = state.finalizedTranscription,
                finalizedTranslation = state.finalizedTranslation,
                activeSpeaker = state.activeSpeaker,
                conversationHistory = state.conversationHistory,
                interimUtterance = state.interimUtterance,
                speakerAInterimUtterance = state.speakerAInterimUtterance,
                speakerBInterimUtterance = state.speakerBInterimUtterance,
                latencyDiagnostics = state.latencyDiagnostics,
                errorMessage = state.errorMessage ?: current.errorMessage,
            )
        }
    }
}
