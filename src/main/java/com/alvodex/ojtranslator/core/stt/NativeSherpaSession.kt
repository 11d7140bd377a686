/*
 * Adapts a sherpa-onnx streaming OnlineRecognizer to the RecognizerSession interface. A single
 * OnlineStream is created along with the recognizer, and every call, from acceptWaveform through
 * reset, acts on that same stream. So one session follows one audio source, and reset clears the
 * stream for the next utterance.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream

class NativeSherpaSession(
    assetManager: AssetManager,
    config: OnlineRecognizerConfig
) : RecognizerSession {

    private val recognizer = OnlineRecognizer(assetManager, config)
    private val stream: OnlineStream = recognizer.createStream()

    override fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        stream.acceptWaveform(samples, sampleRate)
    }

    override fun isReady(): Boolean {
        return recognizer.isReady(stream)
    }

    override fun decode() {
        recognizer.decode(stream)
    }

    override fun isEndpoint(): Boolean {
        return recognizer.isEndpoint(stream)
    }

    override val text: String
        get() = recognizer.getResult(stream).text

    override fun reset() {
        recognizer.reset(stream)
    }

    /**
     * The stream is freed before the recognizer that created it. Each release has its own try, so
     * a failure in the first does not skip the second.
     */
    override fun release() {
        try {
            stream.release()
        } catch (e: Exception) {
            // Release failures are ignored
        }
        try {
            recognizer.release()
        } catch (e: Exception) {
            // Release failures are ignored
        }
    }
}
