/*
 * Stand-in for sherpa-onnx's streaming recognizer (no served package recognizes speech offline).
 * It opens its config's model files through the AssetManager, as the real one must, and reads the
 * words of tokens.txt. Each stretch of feature frames louder than a threshold becomes one word of
 * that list, chosen by the stretch's length; silence gives none. Endpoints follow the config's
 * EndpointConfig rules.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.sqrt

/**
 * Samples queued by acceptWaveform are consumed one frame of sampleRate/100 samples (160 at 16000
 * Hz) per decode call, which updates the stream's word list and frame counters. getResult also
 * counts a loud stretch still open, and reset clears those counters but keeps queued samples.
 * Unlike sherpa-onnx, no neural network runs, so numThreads, provider and featureDim go unused.
 */
data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class EndpointRule(
    val mustContainNonSilence: Boolean,
    val minTrailingSilence: Float,
    val minUtteranceLength: Float,
)

data class EndpointConfig(
    val rule1: EndpointRule = EndpointRule(false, 2.4f, 0.0f),
    val rule2: EndpointRule = EndpointRule(true, 1.4f, 0.0f),
    val rule3: EndpointRule = EndpointRule(false, 0.0f, 20.0f),
)

data class OnlineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig,
    val endpointConfig: EndpointConfig = EndpointConfig(),
    val enableEndpoint: Boolean = true,
)

class OnlineRecognizerResult(val text: String)

class OnlineRecognizer(assetManager: AssetManager, private val config: OnlineRecognizerConfig) {
    private val words: List<String>

    init {
        val model = config.modelConfig.transducer
        listOf(model.encoder, model.decoder, model.joiner).forEach { assetManager.open(it).close() }
        words = assetManager.open(config.modelConfig.tokens).bufferedReader().readLines()
            .mapNotNull { it.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { word -> word.isNotEmpty() } }
        require(words.isNotEmpty()) { "No tokens in ${config.modelConfig.tokens}" }
    }

    fun createStream(): OnlineStream = OnlineStream(config.featConfig.sampleRate)

    fun isReady(stream: OnlineStream): Boolean = stream.pendingFrames() > 0

    fun decode(stream: OnlineStream) {
        val loud = stream.nextFrameRms() > LOUDNESS_THRESHOLD
        stream.utteranceFrames++
        if (loud) {
            stream.stretchFrames++
            stream.trailingSilenceFrames = 0
        } else {
            if (stream.stretchFrames > 0) {
                stream.words += wordFor(stream.stretchFrames)
                stream.stretchFrames = 0
            }
            stream.trailingSilenceFrames++
        }
    }

    fun isEndpoint(stream: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val hasSpeech = stream.words.isNotEmpty() || stream.stretchFrames > 0
        val silence = stream.trailingSilenceFrames * FRAME_SECONDS
        val length = stream.utteranceFrames * FRAME_SECONDS
        return with(config.endpointConfig) { listOf(rule1, rule2, rule3) }.any { rule ->
            (!rule.mustContainNonSilence || hasSpeech) &&
                silence >= rule.minTrailingSilence && length >= rule.minUtteranceLength
        }
    }

    fun getResult(stream: OnlineStream): OnlineRecognizerResult {
        val open = if (stream.stretchFrames > 0) listOf(wordFor(stream.stretchFrames)) else emptyList()
        return OnlineRecognizerResult((stream.words + open).joinToString(" "))
    }

    fun reset(stream: OnlineStream) = stream.clear()

    fun release() {}

    /** One word per 0.1 s of a stretch: the stretch's length picks the word. */
    private fun wordFor(frames: Int): String = words[(frames / 10) % words.size]

    companion object {
        const val FRAME_SECONDS = 0.01f
        const val LOUDNESS_THRESHOLD = 0.02f
    }
}

class OnlineStream internal constructor(sampleRate: Int) {
    private val frameSize = sampleRate / 100
    private val pending = ArrayDeque<Float>()
    internal val words = mutableListOf<String>()
    internal var stretchFrames = 0
    internal var trailingSilenceFrames = 0
    internal var utteranceFrames = 0

    /**
     * The sampleRate argument is ignored here, while sherpa-onnx resamples input whose rate
     * differs from the config's.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        samples.forEach { pending.addLast(it) }
    }

    internal fun pendingFrames() = pending.size / frameSize

    internal fun nextFrameRms(): Float {
        var sum = 0.0
        repeat(frameSize) { val s = pending.removeFirst(); sum += s * s }
        return sqrt(sum / frameSize).toFloat()
    }

    internal fun clear() {
        words.clear()
        stretchFrames = 0
        trailingSilenceFrames = 0
        utteranceFrames = 0
    }

    fun release() = pending.clear()
}
