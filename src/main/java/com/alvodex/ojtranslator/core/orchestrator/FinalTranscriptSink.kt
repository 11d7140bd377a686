/*
 * Handles each final transcript in sequence. It clears the speaker's interim slot, translates,
 * appends a FINAL item to the capped history and, while the pipeline still runs, speaks the result
 * and records timings. Because emit suspends on translation and TTS, the next transcript waits
 * until this one finishes. A failed translation adds no history item.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.stt.ConversationalTranscript
import com.alvodex.ojtranslator.core.stt.SpeakerId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Final results are the only stage that reaches translation and TTS.
 */
class FinalTranscriptSink(private val orchestrator: ConversationalPipelineOrchestrator) : FlowCollector<ConversationalTranscript> {
    override suspend fun emit(transcript: ConversationalTranscript) {
        // This is taken before any work, so totalOverallLatencyMs also covers the UI update,
        // translation and TTS call.
        val utteranceStartedAt = System.currentTimeMillis()
        val sourceLang = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.sourceLanguage else orchestrator._uiState.value.targetLanguage
        val targetLang = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.targetLanguage else orchestrator._uiState.value.sourceLanguage

        // The interim slot is cleared before the slow translation call, and finalOriginalText is
        // shared by both speakers.
        orchestrator._uiState.update {
            if (transcript.speaker == SpeakerId.SPEAKER_A) it.copy(
                finalOriginalText = transcript.text,
                speakerAInterimUtterance = null
            ) else it.copy(
                finalOriginalText = transcript.text,
                speakerBInterimUtterance = null
            )
        }
        val translationStartedAt = System.currentTimeMillis()
        // Failure is handled below through isSuccess and exceptionOrNull rather than caught.
        val translationResult = orchestrator.translationRouter.translate(transcript.text, transcript.language)
        // coerceAtLeast keeps durations non-negative if the clock steps back: readings of 1000
        // then 990 give 0, not -10.
        val translationDurationMs = (System.currentTimeMillis() - translationStartedAt).coerceAtLeast(0L)
        if (translationResult.isSuccess) {
            val resultData = translationResult.getOrThrow()
            val translatedText = resultData.text
            val item = UtteranceItem(
                speaker = transcript.speaker,
                originalText = transcript.text,
                translatedText = translatedText,
                sourceLanguage = sourceLang,
                targetLanguage = targetLang,
                status = UtteranceStatus.FINAL,
                translationSource = resultData.source
            )
            orchestrator._uiState.update { currentState ->
                val newHistory = currentState.conversationHistory + item
                // The oldest entries are dropped first: 500 stored plus one gives 501, and
                // takeLast keeps the newest 500.
                val updatedHistory = newHistory.takeLast(ConversationalPipelineOrchestrator.MAX_CONVERSATION_HISTORY)
                currentState.copy(
                    liveTranslatedText = translatedText,
                    conversationHistory = updatedHistory
                )
            }

            // Speak the translation if we are still translating conversation-mode
            if (translatedText.isNotBlank() && orchestrator._uiState.value.isTranslating && orchestrator.pipelineJob?.isActive == true) {
                // This is reached only for non-blank text while isTranslating is set and
                // pipelineJob is active, so stopping during translation suppresses speech.
                val ttsStartedAt = System.currentTimeMillis()
                // The listener's voice is used, so speaker A's translation gets speaker B's
                // preference and vice versa.
                val selectedTargetVoice = if (transcript.speaker == SpeakerId.SPEAKER_A) {
                    orchestrator._uiState.value.speakerBVoicePreference
                } else {
                    orchestrator._uiState.value.speakerAVoicePreference
                }
                orchestrator.ttsEngine.speakInLanguage(translatedText, targetLang, selectedTargetVoice)
                val ttsQueueMs = (System.currentTimeMillis() - ttsStartedAt).coerceAtLeast(0L)
                // The total runs from utteranceStartedAt; for example, a start of 1000 and a
                // current time of 1850 give 850.
                val totalOverallLatencyMs = (System.currentTimeMillis() - utteranceStartedAt).coerceAtLeast(0L)

                // Store latencies for utterance diagnostics
                orchestrator._uiState.update {
                    // The recognizer reports no latency of its own here, so sttLatencyMs is 0.
                    it.copy(
                        latencyDiagnostics = LatencyDiagnostics(
                            endpointTimestamp = utteranceStartedAt,
                            sttLatencyMs = 0,
                            translationLatencyMs = translationDurationMs,
                            ttsLatencyMs = ttsQueueMs,
                            endToEndLatencyMs = totalOverallLatencyMs
                        )
                    )
                }
            }
        } else {
            // The message is logged with the exception and surfaced through errorMessage, while
            // the interim slot stays cleared.
            val errorEx = translationResult.exceptionOrNull()
            Log.e("ConversationalOrchestrator", "Gespraechs-Uebersetzungsfehler: ${errorEx?.message}", errorEx)
            orchestrator._uiState.update { it.copy(errorMessage = "Uebersetzung fehlgeschlagen: ${errorEx?.message}") }
        }
    }
}
