/*
 * Streaming recogniser operations: feed audio, decode while ready, read text, detect endpoints,
 * reset, release.
 */
package com.alvodex.ojtranslator.core.stt

interface RecognizerSession {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int)
    fun decode()
    val text: String
    fun isReady(): Boolean
    fun isEndpoint(): Boolean
    fun reset()
    fun release()
}
