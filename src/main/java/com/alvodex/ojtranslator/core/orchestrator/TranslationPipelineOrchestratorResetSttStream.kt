/*
 * Lets callers reset the speech-to-text engine's stream through the orchestrator.
 */
package com.alvodex.ojtranslator.core.orchestrator

suspend fun TranslationPipelineOrchestrator.resetSttStream() {
    sttEngine.resetStream()
}
