/*
 * Suspends while collecting the STT engine's interim transcripts, passing each to
 * InterimTranscriptCollector.
 */
package com.alvodex.ojtranslator.core.orchestrator

internal class InterimTranscriptJob(private val orchestrator: TranslationPipelineOrchestrator) {
    suspend fun invoke(): Nothing = orchestrator.sttEngine.interimTranscript.collect(MonoInterimTranscriptCollector(orchestrator))
}
