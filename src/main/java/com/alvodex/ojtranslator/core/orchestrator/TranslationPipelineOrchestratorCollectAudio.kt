/*
 * Feeds the hardware audio flow through AudioFeedCollector, suspending until the flow completes or
 * is cancelled.
 */
package com.alvodex.ojtranslator.core.orchestrator

suspend fun TranslationPipelineOrchestrator.collectAudio() {
    audioHardwareManager.audioFlow.collect(AudioFeedCollector(this))
}
