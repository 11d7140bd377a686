/*
 * Describes the app-facing speech engine: observable state, speaking flag, event stream and voice
 * preference, plus commands to configure and speak. speakInLanguage sets the language first, then
 * applies a voice preference, and only then speaks.
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioDeviceInfo
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

interface TtsEngine {
    val state: StateFlow<TtsState>
    val isSpeaking: StateFlow<Boolean>
    val events: SharedFlow<TtsEvent>
    val voicePreference: StateFlow<TtsVoicePreference>

    fun setLanguage(locale: Locale): Boolean
    fun setSpeechRate(rate: Float)
    fun setPitch(pitch: Float)

    /** Routes TTS playback to the given output device. */
    fun setPreferredOutputDevice(deviceInfo: AudioDeviceInfo?)

    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_FLUSH): String
    fun stop()

    /**
     * Switches to [locale] and applies [preference] (or that language's
     * stored preference when [preference] is null) before speaking.
     */
    fun speakInLanguage(
        text: String,
        locale: Locale,
        preference: TtsVoicePreference? = null,
        queueMode: Int = TextToSpeech.QUEUE_FLUSH,
    ): String {
        // The Boolean from setLanguage is not checked; speaking proceeds either way.
        setLanguage(locale)
        // Lookup uses only the language code, so en-US and en-GB share one stored preference. With
        // the default getVoicePreferenceForLanguage, this is the global voicePreference.
        setVoicePreference(preference ?: getVoicePreferenceForLanguage(locale.language))
        return speak(text, queueMode)
    }

    fun setVoicePreference(preference: TtsVoicePreference)

    /** Does nothing by default. */
    fun setVoicePreferenceForLanguage(language: String, preference: TtsVoicePreference) {}

    /** By default returns the global [voicePreference] regardless of [language]. */
    fun getVoicePreferenceForLanguage(language: String): TtsVoicePreference = voicePreference.value

    fun shutdown()
}
