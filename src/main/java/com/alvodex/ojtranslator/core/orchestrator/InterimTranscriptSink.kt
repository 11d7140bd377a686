/*
 * Turns each interim transcript into an INTERIM UtteranceItem and publishes it in the UI state
 * without translating. The speaker decides the language direction and which per-speaker interim
 * slot is replaced, and FinalTranscriptSink later clears that slot.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.ConversationalTranscript
import com.alvodex.ojtranslator.core.stt.SpeakerId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Keeps interim results visible as transcript, while translation starts only from final results.
 */
class InterimTranscriptSink(private val orchestrator: ConversationalPipelineOrchestrator) : FlowCollector<ConversationalTranscript> {
    override suspend fun emit(transcript: ConversationalTranscript) {
        // Speaker A speaks the source language and hears the target, while speaker B is the
        // mirror, so the two values swap.
        val sourceLang = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.sourceLanguage else orchestrator._uiState.value.targetLanguage
        val targetLang = if (transcript.speaker == SpeakerId.SPEAKER_A) orchestrator._uiState.value.targetLanguage else orchestrator._uiState.value.sourceLanguage

        val item = UtteranceItem(
            speaker = transcript.speaker,
            originalText = transcript.text,
            sourceLanguage = sourceLang,
            targetLanguage = targetLang,
            status = UtteranceStatus.INTERIM
        )
        // Each interim replaces rather than appends: the speaker's slot holds only the latest
        // partial text, and liveOriginalText follows whichever speaker emitted last.
        orchestrator._uiState.update {
            if (transcript.speaker == SpeakerId.SPEAKER_A) it.copy(
                liveOriginalText = transcript.text,
                activeSpeaker = SpeakerId.SPEAKER_A,
                speakerAInterimUtterance = item
            ) else it.copy(
                liveOriginalText = transcript.text,
                activeSpeaker = SpeakerId.SPEAKER_B,
                speakerBInterimUtterance = item
            )
        }
    }
}
