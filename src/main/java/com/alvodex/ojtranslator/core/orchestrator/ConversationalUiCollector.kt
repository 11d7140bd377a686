/*
 * Hooks the conversational orchestrator's UI state flow up to the main orchestrator through
 * ConversationUiStateCollector, which does the mode check and copies the fields.
 */
package com.alvodex.ojtranslator.core.orchestrator

/**
 * Feeds [ConversationalPipelineOrchestrator.uiState] into
 * [TranslationPipelineOrchestrator._uiState] when conversational mode is active.
 */
internal class ConversationalUiCollector(
    private val conv: ConversationalPipelineOrchestrator,
    private val orchestrator: TranslationPipelineOrchestrator
) {
    /**
     * Suspends while uiState emits; every emission is passed on, and the mode filtering happens
     * per emission inside the collector.
     */
    suspend fun collectUiState() {
        conv.uiState.collect(ConversationUiStateCollector(orchestrator))
    }
}
