/*
 * Turns chunks of audio into text events through a recogniser session. initialize builds a
 * recogniser config from validated model files and opens the session. feedAudio pushes samples
 * into that session, decodes every ready frame and publishes the partial text whenever it changes.
 * When the session reports an endpoint, feedAudio publishes the segment's text as final and resets
 * the session. setLanguage swaps the model directory and reopens the session through release and
 * then initialize. The session, the active model directory and the last interim text are shared
 * across these calls, and initialize must run before any audio yields output.
 */
package com.alvodex.ojtranslator.core.stt

import android.content.res.AssetManager
import android.util.Log
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext

/**
 * Streaming speech recogniser using sherpa-onnx and a streaming transducer model.
 *
 * **How streaming works:**
 *  - Audio frames (mono float PCM @ 16 kHz) are fed via [feedAudio] as they arrive.
 *  - The recogniser decodes with an encoder/decoder + joiner transducer pipeline.
 *  - Intermediate hypotheses are emitted on [interimTranscript] in real-time.
 *  - When internal endpoint detection marks a segment as final (silence gap),
 *    the accumulated text is emitted on [finalTranscript] and the segment resets.
 *
 * **Model loading:**
 *  The model files are validated in the assets under [modelDir] on init.
 *  Override [modelDir] to swap to a different model directory.
 *
 * **Threading:**
 *  Initialisation, decoding and stream resets run on [dispatcher]
 *  (default [Dispatchers.Default]).
 */
class OfflineSttEngine(
    private val assetManager: AssetManager,
    private val modelDir: String = ModelAssetLoader.DEFAULT_MODEL_DIR,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val sessionProvider: ((AssetManager, OnlineRecognizerConfig) -> RecognizerSession)? = null,
) : SttEngine {

    private val tag = "OfflineSttEngine"

    /**
     * With no collectors attached, emissions are dropped. The 16 extra slots let emit return
     * without waiting on slow collectors until 16 values are queued.
     */
    private val _interimTranscript = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val interimTranscript: SharedFlow<String> = _interimTranscript.asSharedFlow()

    private val _finalTranscript = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val finalTranscript: SharedFlow<String> = _finalTranscript.asSharedFlow()

    /**
     * Stays null until initialize succeeds and becomes null again after release; feedAudio does
     * nothing while it is null.
     */
    private var session: RecognizerSession? = null
    /**
     * Starts at the constructor's modelDir; setLanguage changes it and initialize reads it, so the
     * order of those steps matters.
     */
    private var activeModelDir: String = modelDir

    /** Last interim text emitted — used to suppress duplicate interim events. */
    private var lastEmittedInterim: String = ""

    /**
     * Switches the active STT model to the one for the given language.
     * If the model path changes, the native recogniser is shut down and re-initialised.
     */
    override suspend fun setLanguage(language: String) {
        // The recogniser is rebuilt only when the resolved directory differs, so two languages
        // that share a model keep the open session.
        val targetModelDir = ModelAssetLoader.getModelDirForLanguage(language)
        if (targetModelDir != activeModelDir) {
            Log.i(tag, "Switching STT model from $activeModelDir to $targetModelDir for language '$language'")
            activeModelDir = targetModelDir
            release()
            initialize()
        }
    }

    /**
     * Validates the model assets and initialises the sherpa-onnx recogniser.
     */
    override suspend fun initialize() = withContext(dispatcher) {
        try {
            // If this throws ModelNotFoundException, the first catch below logs the directory that
            // was checked and rethrows.
            val paths = ModelAssetLoader.validateAssets(assetManager, activeModelDir)

            // The 16000 Hz rate here matches the rate that feedAudio passes to acceptWaveform.
            val feat = FeatureConfig(
                sampleRate = 16000,
                featureDim = 80,
            )

            val transducer = OnlineTransducerModelConfig(
                encoder = paths.encoder,
                decoder = paths.decoder,
                joiner  = paths.joiner,
            )

            val modelConfig = OnlineModelConfig(
                transducer = transducer,
                tokens     = paths.tokens,
                numThreads = 2,
                provider   = "cpu",
            )

            // Streaming endpoint rules:
            // rule1: trigger with 2.4s trailing silence, even if nothing decoded
            // rule2: trigger with 1.2s trailing silence (if any speech decoded)
            // rule3: force a phrase split once an utterance reaches 20s
            val endpointConfig = EndpointConfig(
                rule1 = EndpointRule(false, 2.4f, 0.0f),
                rule2 = EndpointRule(true,  1.2f, 0.0f),
                rule3 = EndpointRule(false, 0.0f, 20f),
            )

            val recognizerConfig = OnlineRecognizerConfig(
                featConfig      = feat,
                modelConfig     = modelConfig,
                endpointConfig  = endpointConfig,
                enableEndpoint  = true,
            )

            // An injected sessionProvider takes precedence; without one, a NativeSherpaSession is
            // built from the same config.
            session = sessionProvider?.invoke(assetManager, recognizerConfig) ?: NativeSherpaSession(assetManager, recognizerConfig)
        } catch (e: ModelNotFoundException) {
            Log.e(tag, "Sherpa-ONNX model files not found in assets ($activeModelDir): ${e.message}")
            // The exception is rethrown so the caller sees the failure, and session is left
            // unassigned by this call.
            throw e
        } catch (e: Exception) {
            Log.e(tag, "Failed to initialize OfflineSttEngine", e)
            throw e
        }
    }

    /**
     * Feeds a chunk of mono float PCM samples (expected 16 kHz) into the
     * streaming decoder.  After feeding, the engine runs the decode loop and
     * emits any new hypotheses on [interimTranscript].
     */
    override suspend fun feedAudio(samples: FloatArray) {
        withContext(dispatcher) {
            // Audio that arrives before initialize or after release is dropped silently.
            val current = session ?: return@withContext
            try {
                current.acceptWaveform(samples, 16000)
                // All ready frames are decoded, so the text read next covers every sample accepted
                // so far.
                while (current.isReady()) {
                    current.decode()
                }
                val text = current.text.trim()
                // Blank or repeated hypotheses are skipped. For example, successive texts "hi",
                // "hi", "hi there" give two interim events.
                if (text.isNotEmpty() && text != lastEmittedInterim) {
                    lastEmittedInterim = text
                    _interimTranscript.emit(text)
                }
                // At an endpoint, the same trimmed text goes out as final; for example, "hi there"
                // goes out as both the last interim and the final.
                if (current.isEndpoint()) {
                    if (text.isNotEmpty()) {
                        Log.d(tag, "Endpoint detected. Final transcript emitted: '$text'")
                        _finalTranscript.emit(text)
                    }
                    current.reset()
                    // Clearing this lets the next segment emit its first hypothesis even if it
                    // repeats the previous segment's text.
                    lastEmittedInterim = ""
                }
            } catch (e: Exception) {
                // Errors are logged and not rethrown, so this chunk is lost and later calls
                // continue with the same session.
                Log.e(tag, "Inference error in Sherpa-ONNX streaming loop", e)
            }
        }
    }

    /**
     * Resets the decoder and clears any accumulated buffer.
     */
    override suspend fun resetStream() = withContext(dispatcher) {
        session?.reset()
        // Clearing this means the first hypothesis after a reset is always emitted.
        lastEmittedInterim = ""
    }

    /** Frees the native sherpa-onnx streaming object. */
    override fun release() {
        // Nulling the session after release makes later feedAudio calls no-ops until initialize
        // runs again.
        session?.release()
        session = null
        lastEmittedInterim = ""
    }
}
