/*
 * Suspends while collecting the STT engine's final transcripts, passing each to
 * FinalTranscriptCollector.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class FinalTranscriptJob(private val orchestrator: TranslationPipelineOrchestrator) {
    suspend fun invoke(): Nothing = orchestrator.sttEngine.finalTranscript.collect(FinalTranscriptCollector(orchestrator))
}
