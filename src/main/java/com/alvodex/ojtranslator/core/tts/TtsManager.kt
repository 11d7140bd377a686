/*
 * The app's TtsEngine on the platform's TextToSpeech, built through a TtsClientFactory. It keeps the
 * engine state, whether an utterance is playing, the progress events, the voice preference (global
 * and per language), speech rate and pitch, and the preferred output device.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Until initialization succeeds, setLanguage only stores the locale and returns false and
 * setVoicePreference only stores the preference; onReady applies both.
 */
class TtsManager(
    context: Context,
    factory: TtsClientFactory = DefaultTtsClientFactory,
) : TtsEngine {
    private val _state = MutableStateFlow<TtsState>(TtsState.Initializing)
    override val state: StateFlow<TtsState> = _state.asStateFlow()
    private val _isSpeaking = MutableStateFlow(false)
    override val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()
    /**
     * Events are sent with tryEmit from the engine's callback threads, which never suspends: with
     * no collector an event is dropped, and once 32 events wait for a slow collector further ones
     * are lost.
     */
    private val _events = MutableSharedFlow<TtsEvent>(extraBufferCapacity = 32)
    override val events: SharedFlow<TtsEvent> = _events.asSharedFlow()
    private val _voicePreference = MutableStateFlow(TtsVoicePreference.SYSTEM_DEFAULT)
    override val voicePreference: StateFlow<TtsVoicePreference> = _voicePreference.asStateFlow()

    /**
     * Overrides keyed by language code such as "de"; a language without one falls back to the
     * global preference. A new override takes effect at the next setLanguage or
     * setVoicePreference.
     */
    private val languagePreferences = mutableMapOf<String, TtsVoicePreference>()
    /**
     * Ids handed to the engine and not yet finished. isSpeaking is true exactly while this set is
     * non-empty, and every change happens under its lock because callbacks arrive on other
     * threads.
     */
    private val pending = mutableSetOf<String>()
    private var locale: Locale = Locale.getDefault()
    private var outputDevice: AudioDeviceInfo? = null

    private val client: TtsClient = factory.create(context) { status ->
        if (status == TextToSpeech.SUCCESS) onReady() else _state.value = TtsState.Error("TextToSpeech init failed ($status)")
    }

    /**
     * The state is set to Ready before setLanguage because setLanguage returns early otherwise.
     */
    private fun onReady() {
        client.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        client.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                _events.tryEmit(TtsEvent.Started(utteranceId))
            }

            override fun onDone(utteranceId: String) = finished(TtsEvent.Completed(utteranceId), utteranceId)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = onError(utteranceId, TextToSpeech.ERROR)

            override fun onError(utteranceId: String, errorCode: Int) =
                finished(TtsEvent.Error(utteranceId, errorCode), utteranceId)
        })
        _state.value = TtsState.Ready
        setLanguage(locale)
    }

    /**
     * Shared end of an utterance, completed or failed. An id already cleared by QUEUE_FLUSH or
     * stop() removes nothing, and isSpeaking still reflects what remains.
     */
    private fun finished(event: TtsEvent, utteranceId: String) {
        _events.tryEmit(event)
        synchronized(pending) {
            pending -= utteranceId
            _isSpeaking.value = pending.isNotEmpty()
        }
    }

    /** True when the platform accepts the locale (its language is available). */
    override fun setLanguage(locale: Locale): Boolean {
        this.locale = locale
        if (_state.value != TtsState.Ready) return false
        // Codes at or above LANG_AVAILABLE mean the language, or also its country or variant, is
        // available; negative codes mean missing data or no support.
        val accepted = client.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE
        applyVoice(getVoicePreferenceForLanguage(locale.language))
        return accepted
    }

    override fun setSpeechRate(rate: Float) {
        client.setSpeechRate(rate)
    }

    override fun setPitch(pitch: Float) {
        client.setPitch(pitch)
    }

    /** Null (the phone speaker) clears the preference. */
    override fun setPreferredOutputDevice(deviceInfo: AudioDeviceInfo?) {
        outputDevice = deviceInfo
    }

    /**
     * The returned id lets callers match events. QUEUE_FLUSH empties the pending set first, as the
     * engine drops what was queued. If the engine refuses the request, the failure path runs at
     * once, so isSpeaking does not stay true.
     */
    override fun speak(text: String, queueMode: Int): String {
        val utteranceId = UUID.randomUUID().toString()
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
            outputDevice?.let { putInt(KEY_OUTPUT_DEVICE_ID, it.id) }
        }
        synchronized(pending) {
            if (queueMode == TextToSpeech.QUEUE_FLUSH) pending.clear()
            pending += utteranceId
            _isSpeaking.value = true
        }
        if (client.speak(text, queueMode, params, utteranceId) != TextToSpeech.SUCCESS) {
            finished(TtsEvent.Error(utteranceId, TextToSpeech.ERROR), utteranceId)
        }
        return utteranceId
    }

    override fun stop() {
        client.stop()
        synchronized(pending) {
            pending.clear()
            _isSpeaking.value = false
        }
    }

    override fun setVoicePreference(preference: TtsVoicePreference) {
        _voicePreference.value = preference
        if (_state.value == TtsState.Ready) applyVoice(getVoicePreferenceForLanguage(locale.language))
    }

    override fun setVoicePreferenceForLanguage(language: String, preference: TtsVoicePreference) {
        languagePreferences[language] = preference
    }

    override fun getVoicePreferenceForLanguage(language: String): TtsVoicePreference =
        languagePreferences[language] ?: _voicePreference.value

    /** Picks the voice of the current language that the preference asks for, else the default. */
    private fun applyVoice(preference: TtsVoicePreference) {
        // Only offline voices of the current language count. A null choice falls back to the
        // engine's default voice if it speaks that language; otherwise no voice is set and the
        // current one stays. For example, HIGH_QUALITY with no offline French voices and a German
        // default leaves the voice unchanged.
        val candidates = client.getVoices().orEmpty()
            .filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired }
        val voice: Voice? = when (preference) {
            TtsVoicePreference.SYSTEM_DEFAULT -> null
            TtsVoicePreference.HIGH_QUALITY -> candidates.maxByOrNull { it.quality }
            TtsVoicePreference.LOW_LATENCY -> candidates.minByOrNull { it.latency }
        } ?: client.getDefaultVoice()?.takeIf { it.locale.language == locale.language }
        voice?.let { client.setVoice(it) }
    }

    /**
     * Afterwards the state reads Initializing, so setLanguage only stores the locale.
     */
    override fun shutdown() {
        stop()
        client.shutdown()
        _state.value = TtsState.Initializing
    }

    companion object {
        /** Bundle key under which the preferred output device's id travels with each utterance. */
        const val KEY_OUTPUT_DEVICE_ID = "ojt_output_device_id"
    }
}
