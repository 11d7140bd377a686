package com.alvodex.ojtranslator.core.tts

/** Lifecycle of the speech output engine. */
sealed interface TtsState {
    data object Initializing : TtsState
    data object Ready : TtsState
    data class Error(val message: String) : TtsState
}
