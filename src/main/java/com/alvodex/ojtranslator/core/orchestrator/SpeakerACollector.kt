package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.stt.SpeakerId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Speaker A becomes the active speaker while it is listening. */
internal class SpeakerACollector(
    private val uiState: MutableStateFlow<TranslationUiState>,
) : FlowCollector<Boolean> {
    /**
     * Records whether speaker A is listening. When listening turns false, activeSpeaker stays
     * unchanged, so A remains active until B starts listening.
     */
    override suspend fun emit(listening: Boolean) = uiState.update { state ->
        state.copy(
            isListeningA = listening,
            activeSpeaker = if (listening) SpeakerId.SPEAKER_A else state.activeSpeaker,
        )
    }
}
