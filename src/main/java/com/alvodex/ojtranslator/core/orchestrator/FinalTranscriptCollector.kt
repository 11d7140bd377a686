/*
 * Turns each final speech-recognition result into a translated, spoken utterance. Everything it
 * writes goes into the orchestrator's shared _uiState. It reads lastEndpointTimestamp, which
 * InterimTranscriptCollector stamps. Per result, it first shows the transcript and clears interim
 * fields, then awaits translation, then appends to history. If the pipeline is still running, it
 * then speaks the translation and stores latency diagnostics.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FinalTranscriptCollector(private val orchestrator: TranslationPipelineOrchestrator) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val transcript = value.trim()
        // Blank or whitespace-only results are dropped without touching state.
        if (transcript.isNotEmpty()) {
            val startedAt = System.currentTimeMillis()
            // Falls back to "now" when no interim result has been seen yet
            val endpoint = if (orchestrator.lastEndpointTimestamp > 0) {
                orchestrator.lastEndpointTimestamp
            } else {
                startedAt
            }
            // Time between the last interim result and this final one, clamped at zero; e.g.
            // interim at 1000 ms and final at 1350 ms give 350.
            val sttLatency = (startedAt - endpoint).coerceAtLeast(0)
            // Interim fields are cleared before translating, so the final transcript replaces the
            // provisional text while the translation is awaited.
            orchestrator._uiState.update {
                it.copy(
                    interimTranscript = "",
                    currentTranscript = transcript,
                    interimUtterance = null
                )
            }

            val translationStart = System.currentTimeMillis()
            orchestrator.translationEngine.translateWithSource(transcript).fold(
                onSuccess = { translation ->
                    val translatedText = translation.text
                    val translationLatency = System.currentTimeMillis() - translationStart
                    val utterance = UtteranceItem(
                        originalText = transcript,
                        translatedText = translatedText,
                        sourceLanguage = orchestrator._uiState.value.sourceLanguage,
                        targetLanguage = orchestrator._uiState.value.targetLanguage,
                        status = UtteranceStatus.FINAL,
                        translationSource = translation.source
                    )
                    orchestrator._uiState.update {
                        // History keeps only the newest 500 utterances; older entries are dropped.
                        it.copy(
                            interimTranslation = "",
                            currentTranslation = translatedText,
                            conversationHistory = (it.conversationHistory + utterance).takeLast(TranslationPipelineOrchestrator.MAX_CONVERSATION_HISTORY),
                            interimUtterance = null
                        )
                    }

                    if (translatedText.isNotBlank() && orchestrator._uiState.value.isTranslating && orchestrator.pipelineJob?.isActive == true) {
                        // Speech and diagnostics are skipped when the text is blank, translation
                        // was switched off, or the pipeline job ended during the translation call.
                        orchestrator.ttsEngine.setLanguage(orchestrator._uiState.value.targetLanguage)

                        val ttsStart = System.currentTimeMillis()
                        orchestrator.ttsEngine.speak(translatedText)
                        val ttsLatency = System.currentTimeMillis() - ttsStart
                        // Measured from the endpoint, so it spans recognition, translation and the
                        // speak call.
                        val endToEndLatency = (System.currentTimeMillis() - endpoint).coerceAtLeast(0)

                        orchestrator._uiState.update { state ->
                            state.copy(
                                latencyDiagnostics = LatencyDiagnostics(
                                    endpointTimestamp = endpoint,
                                    sttLatencyMs = sttLatency,
                                    translationLatencyMs = translationLatency,
                                    ttsLatencyMs = ttsLatency,
                                    endToEndLatencyMs = endToEndLatency
                                )
                            )
                        }
                    }
                },
                onFailure = { throwable ->
                    Log.e("PipelineOrchestrator", "Translation failure", throwable)
                    orchestrator._uiState.update {
                        // On failure no utterance is added to history and nothing is spoken.
                        it.copy(errorMessage = "Übersetzung fehlgeschlagen: ${throwable.message}")
                    }
                }
            )
        }
    }
}
