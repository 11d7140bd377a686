/*
 * Collects the left speaker audio flow, passing each emission to a new SpeakerLeftSink.
 */
package com.alvodex.ojtranslator.core.orchestrator

class SpeakerLeftCollector(private val orchestrator: ConversationalPipelineOrchestrator) {
    suspend fun collect() {
        orchestrator.audioHardwareManager.speakerLeftFlow.collect(SpeakerLeftSink(orchestrator))
    }
}
