/*
 * Labels each transcript with one of two conversation sides.
 */
package com.alvodex.ojtranslator.core.stt

/** Identifies which side of the conversation a transcript belongs to. */
enum class SpeakerId {
    SPEAKER_A,
    SPEAKER_B,
}
