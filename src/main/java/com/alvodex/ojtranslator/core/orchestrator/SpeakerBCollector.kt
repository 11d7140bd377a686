package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.SpeakerId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Speaker B becomes the active speaker while it is listening. */
internal class SpeakerBCollector(
    private val uiState: MutableStateFlow<TranslationUiState>,
) : FlowCollector<Boolean> {
    /**
     * Records whether speaker B is listening. When listening turns false, activeSpeaker stays
     * unchanged, so B remains active until A starts listening.
     */
    override suspend fun emit(listening: Boolean) = uiState.update { state ->
        state.copy(
            isListeningB = listening,
            activeSpeaker = if (listening) SpeakerId.SPEAKER_B else state.activeSpeaker,
        )
    }
}
