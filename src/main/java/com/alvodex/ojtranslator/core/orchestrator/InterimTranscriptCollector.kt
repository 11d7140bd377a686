/*
 * Collects interim conversational transcripts from the dual STT manager, handing each to a new
 * InterimTranscriptSink.
 */
package com.alvodex.ojtranslator.core.orchestrator

class InterimTranscriptCollector(private val orchestrator: ConversationalPipelineOrchestrator) {
    suspend fun collect() {
        orchestrator.dualSttManager.conversationalInterim.collect(InterimTranscriptSink(orchestrator))
    }
}
