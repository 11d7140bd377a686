/*
 * Runs two speech-to-text engines side by side and merges their output into shared conversational
 * streams, each item tagged with speaker and language. Call initialize() first: it sets each
 * engine's language, initializes both engines, then starts collectors. The collectors read each
 * engine's interim and final flows, drop blank text, and re-emit the trimmed text as
 * ConversationalTranscript. Audio enters through the per-speaker or mono feed calls, which run on
 * the injected dispatcher. release() stops the collectors, ends the shared scope and releases both
 * engines.
 */
package com.alvodex.ojtranslator.core.stt

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Betreibt ZWEI unabhängige [SttEngine]-Instanzen parallel - eine für
 * Sprecher A, eine für Sprecher B, jeweils in ihrer eigenen Sprache.
 *
 * Audio wird explizit pro Sprecher über [feedSpeakerA] und [feedSpeakerB]
 * eingespeist, oder über [feedMono] identisch an beide Engines.
 *
 * Die getrimmten, nicht-leeren Transkripte beider Engines werden als
 * vereinigte [conversationalInterim]/[conversationalFinal] Ströme
 * zusammengeführt, jeweils mit Sprecher-Kennung und Sprache.
 */
class DualLanguageSttManager(
    private val engineA: SttEngine,
    private val engineB: SttEngine,
    languageA: String = "de",
    languageB: String = "en",
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    private val tag = "DualLanguageSttManager"

    var languageA: String = languageA
        private set

    var languageB: String = languageB
        private set

    /**
     * A SupervisorJob keeps a failure in one collector from cancelling the other collectors or the
     * scope itself.
     */
    private val managerJob = SupervisorJob()
    private val scope = CoroutineScope(dispatcher + managerJob)

    private var collectionJobA: Job? = null
    private var collectionJobB: Job? = null

    /**
     * With no replay, a value emitted while nobody is subscribed is lost. With 32 extra buffer
     * slots, emit suspends only once 32 values are queued for a slow subscriber.
     */
    internal val _conversationalInterim = MutableSharedFlow<ConversationalTranscript>(extraBufferCapacity = 32)
    val conversationalInterim: SharedFlow<ConversationalTranscript> = _conversationalInterim.asSharedFlow()

    internal val _conversationalFinal = MutableSharedFlow<ConversationalTranscript>(extraBufferCapacity = 32)
    val conversationalFinal: SharedFlow<ConversationalTranscript> = _conversationalFinal.asSharedFlow()

    /** Zwischentranskripte nur für Sprecher A. */
    val speakerAInterim: SharedFlow<String> get() = engineA.interimTranscript

    /** Endergebnisse nur für Sprecher A. */
    val speakerAFinal: SharedFlow<String> get() = engineA.finalTranscript

    /** Zwischentranskripte nur für Sprecher B. */
    val speakerBInterim: SharedFlow<String> get() = engineB.interimTranscript

    /** Endergebnisse nur für Sprecher B. */
    val speakerBFinal: SharedFlow<String> get() = engineB.finalTranscript

    suspend fun initialize() = withContext(dispatcher) {
        Log.i(tag, "Initialisiere DualLanguageSttManager (Sprecher A: $languageA, Sprecher B: $languageB)...")
        // Languages are set before the engines initialize, so each engine starts in its speaker's
        // language.
        engineA.setLanguage(languageA)
        engineB.setLanguage(languageB)
        engineA.initialize()
        engineB.initialize()
        // Collectors start only after both engines have initialized.
        startEventCollection()
    }

    private fun startEventCollection() {
        // Laufende Collector abbrechen - wichtig bei erneutem initialize()-Aufruf
        // ohne vorheriges release().
        collectionJobA?.cancel()
        collectionJobB?.cancel()

        // Each speaker gets one parent job with two child collectors, so cancelling collectionJobA
        // stops both interim and final collection for speaker A.
        collectionJobA = scope.launch {
            launch {
                engineA.interimTranscript.collect { text ->
                    if (text.trim().isNotEmpty()) {
                        // languageA is read at emit time, so after setLanguages() new transcripts
                        // carry the new code. For example, "  Hallo " is emitted as "Hallo", while
                        // "   " is skipped.
                        _conversationalInterim.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_A, text.trim(), languageA, isFinal = false)
                        )
                    }
                }
            }
            launch {
                engineA.finalTranscript.collect { text ->
                    if (text.trim().isNotEmpty()) {
                        _conversationalFinal.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_A, text.trim(), languageA, isFinal = true)
                        )
                    }
                }
            }
        }

        // Speaker B mirrors speaker A, but uses engineB, SPEAKER_B and languageB.
        collectionJobB = scope.launch {
            launch {
                engineB.interimTranscript.collect { text ->
                    if (text.trim().isNotEmpty()) {
                        _conversationalInterim.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_B, text.trim(), languageB, isFinal = false)
                        )
                    }
                }
            }
            launch {
                engineB.finalTranscript.collect { text ->
                    if (text.trim().isNotEmpty()) {
                        _conversationalFinal.emit(
                            ConversationalTranscript(SpeakerId.SPEAKER_B, text.trim(), languageB, isFinal = true)
                        )
                    }
                }
            }
        }
    }

    /**
     * Einspeisepfad für Sprecher A: das Audio geht nur an die Engine von
     * Sprecher A.
     */
    suspend fun feedSpeakerA(samples: FloatArray) = withContext(dispatcher) {
        engineA.feedAudio(samples)
    }

    /**
     * Einspeisepfad für Sprecher B. Siehe [feedSpeakerA].
     */
    suspend fun feedSpeakerB(samples: FloatArray) = withContext(dispatcher) {
        engineB.feedAudio(samples)
    }

    /**
     * Mono-Einspeisepfad: füttert dasselbe Audio nacheinander an BEIDE Engines.
     */
    suspend fun feedMono(samples: FloatArray) = withContext(dispatcher) {
        // Engine B receives the samples only after engine A's feedAudio has returned.
        engineA.feedAudio(samples)
        engineB.feedAudio(samples)
    }

    /**
     * The fields change before the engines do, and the collectors keep running, so no restart is
     * needed for the new tags to apply.
     */
    suspend fun setLanguages(langA: String, langB: String) = withContext(dispatcher) {
        languageA = langA
        languageB = langB
        engineA.setLanguage(langA)
        engineB.setLanguage(langB)
    }

    suspend fun resetStream() = withContext(dispatcher) {
        engineA.resetStream()
        engineB.resetStream()
    }

    fun release() {
        collectionJobA?.cancel()
        collectionJobB?.cancel()
        // Cancelling managerJob ends every coroutine in scope, so later collectors cannot be
        // launched on it.
        managerJob.cancel()
        // The engines are released only after their collectors have been cancelled, so no
        // collector is still reading them when they are released.
        engineA.release()
        engineB.release()
    }
}
