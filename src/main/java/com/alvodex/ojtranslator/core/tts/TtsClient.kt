/*
 * Declares the engine operations the app uses, so TTS logic depends on this interface instead of
 * the platform class. AndroidTtsClient is the platform-backed implementation.
 */
package com.alvodex.ojtranslator.core.tts

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

/**
 * Narrow, interface-shaped wrapper around a live platform text-to-speech
 * engine.
 */
interface TtsClient {
    /**
     * Int results are platform status codes such as TextToSpeech.SUCCESS or TextToSpeech.ERROR.
     */
    fun setAudioAttributes(audioAttributes: AudioAttributes): Int
    fun setOnUtteranceProgressListener(listener: UtteranceProgressListener): Int
    fun setLanguage(locale: Locale): Int
    fun setSpeechRate(rate: Float): Int
    fun setPitch(pitch: Float): Int
    /**
     * Null means the voice list could not be read; AndroidTtsClient returns null on any exception.
     */
    fun getVoices(): Set<Voice>?
    fun setVoice(voice: Voice): Int
    fun getVoice(): Voice?
    fun getDefaultVoice(): Voice?
    fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String): Int

    /**
     * Renders [text] to [file] instead of playing it through the device's
     * output.
     */
    fun synthesizeToFile(
        text: CharSequence,
        params: Bundle?,
        file: File,
        utteranceId: String,
    ): Int
    fun stop(): Int
    /**
     * AndroidTtsClient shuts down the wrapped platform engine here.
     */
    fun shutdown()
}
