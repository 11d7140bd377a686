/*
 * Collects the right speaker audio flow, passing each frame to a new SpeakerRightSink.
 */
package com.alvodex.ojtranslator.core.orchestrator

class SpeakerRightCollector(private val orchestrator: ConversationalPipelineOrchestrator) {
    suspend fun collect() {
        orchestrator.audioHardwareManager.speakerRightFlow.collect(SpeakerRightSink(orchestrator))
    }
}
