/*
 * Collects interim conversational transcripts from the dual STT manager, handing each to a new
 * InterimTranscriptSink.
 */
package com.alvodex.ojtranslator.core.orchestrator

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class InterimTranscriptCollector(private val orchestrator: ConversationalPipelineOrchestrator) {
    suspend fun collect() {
        orchestrator.dualSttManager.conversationalInterim.collect(InterimTranscriptSink(orchestrator))
    }
}

/**
 * Shows each interim recognition result as a provisional utterance in the shared UI state. It also
 * stamps lastEndpointTimestamp, which the final-result collector uses to compute latency.
 */
internal class MonoInterimTranscriptCollector(private val orchestrator: TranslationPipelineOrchestrator) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Stamped on every emission, blank ones included, so the latest interim time wins.
        orchestrator.lastEndpointTimestamp = System.currentTimeMillis()
        val interim = if (value.isBlank()) {
            null
        } else {
            UtteranceItem(
                originalText = value,
                sourceLanguage = orchestrator._uiState.value.sourceLanguage,
                targetLanguage = orchestrator._uiState.value.targetLanguage,
                status = UtteranceStatus.INTERIM
            )
        }
        orchestrator._uiState.update {
            it.copy(interimTranscript = value, interimUtterance = interim)
        }
    }
}
