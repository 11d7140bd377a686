/*
 * Holds one recognition result tagged with its speaker, language and finality.
 */
package com.alvodex.ojtranslator.core.stt

data class ConversationalTranscript(
    val speaker: SpeakerId,
    val text: String,
    val language: String,
    val isFinal: Boolean
)
