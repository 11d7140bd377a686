/*
 * Utterance lifecycle events keyed by utteranceId; Error adds a numeric error code.
 */
package com.alvodex.ojtranslator.core.tts

sealed interface TtsEvent {
    data class Started(val utteranceId: String) : TtsEvent
    data class Completed(val utteranceId: String) : TtsEvent
    data class Error(val utteranceId: String, val errorCode: Int) : TtsEvent
}
