/*
 * Which platform voice speaks. SYSTEM_DEFAULT keeps the engine's default voice; the others pick,
 * among the voices of the spoken language, the one with the best quality or the lowest latency.
 */
package com.alvodex.ojtranslator.core.tts

enum class TtsVoicePreference {
    SYSTEM_DEFAULT,
    HIGH_QUALITY,
    LOW_LATENCY,
}
