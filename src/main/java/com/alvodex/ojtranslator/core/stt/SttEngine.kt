package com.alvodex.ojtranslator.core.stt

import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface for streaming Speech-to-Text (STT) engines.
 */
interface SttEngine {
    /** Streams incremental hypotheses (best-guess live text) as audio is fed. */
    val interimTranscript: SharedFlow<String>

    /** Emitted when an utterance endpoint is detected. */
    val finalTranscript: SharedFlow<String>

    /** Initializes models and native bindings. Call before first use. */
    suspend fun initialize()

    /**
     * Feed a chunk of mono raw 32-bit float PCM audio samples (normalised to [-1.0, 1.0])
     * at 16 kHz.
     */
    suspend fun feedAudio(samples: FloatArray)

    /**
     * Clears the recognition stream and its buffer.
     */
    suspend fun resetStream()

    /**
     * Switches the active STT model to match the given language.
     * Defaults to no-op if the engine does not support language-dependent models.
     */
    suspend fun setLanguage(language: String) {}

    /** Frees native streaming resources. */
    fun release()
}
