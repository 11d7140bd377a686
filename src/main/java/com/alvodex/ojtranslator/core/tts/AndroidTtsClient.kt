/*
 * Lets the rest of the TTS code reach a platform TextToSpeech instance through the TtsClient
 * interface. Integer results are the platform status codes, passed back unchanged. The platform
 * engine is created outside this class and handed in.
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

/**
 * Default [TtsClient] backed by the Android platform [TextToSpeech] engine.
 * Every method delegates straight through, except the voice selection
 * accessors, which are guarded by `try/catch` and degrade to `null`/`-1`
 * on any exception.
 */
class AndroidTtsClient(
    private val tts: TextToSpeech,
) : TtsClient {

    override fun setAudioAttributes(audioAttributes: AudioAttributes): Int =
        tts.setAudioAttributes(audioAttributes)

    override fun setOnUtteranceProgressListener(listener: UtteranceProgressListener): Int =
        tts.setOnUtteranceProgressListener(listener)

    override fun setLanguage(locale: Locale): Int =
        tts.setLanguage(locale)

    override fun setSpeechRate(rate: Float): Int =
        tts.setSpeechRate(rate)

    override fun setPitch(pitch: Float): Int =
        tts.setPitch(pitch)

    override fun getVoices(): Set<Voice>? =
        try {
            // Any exception becomes null, so callers cannot tell a failed read from an engine that
            // reports no voices.
            tts.voices
        } catch (e: Exception) {
            null
        }

    override fun setVoice(voice: Voice): Int =
        try {
            tts.setVoice(voice)
        } catch (e: Exception) {
            // The platform's own failure code is returned when the call throws, so callers check
            // one value for both kinds of failure.
            TextToSpeech.ERROR
        }

    override fun getVoice(): Voice? =
        try {
            // Null here covers both an engine with no current voice and a thrown exception.
            tts.voice
        } catch (e: Exception) {
            null
        }

    override fun getDefaultVoice(): Voice? =
        try {
            // Callers falling back to the default voice must still handle null, since a failed
            // read also yields null.
            tts.defaultVoice
        } catch (e: Exception) {
            null
        }

    /**
     * The utteranceId passes through unchanged, so progress-listener callbacks can be matched to
     * this call.
     */
    override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int =
        tts.speak(text, queueMode, params, utteranceId)

    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int =
        tts.synthesizeToFile(text, params, file, utteranceId)

    override fun stop(): Int = tts.stop()

    /**
     * Unlike the other calls, shutdown reports no status.
     */
    override fun shutdown() = tts.shutdown()
}
