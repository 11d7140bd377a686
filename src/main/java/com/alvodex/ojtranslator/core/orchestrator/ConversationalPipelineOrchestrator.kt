/*
 * Coordinates live two-way speech translation between two speakers and exposes everything the UI
 * needs as one state flow. At construction it subscribes to the audio hardware, the TTS engine and
 * the optional network monitor, copies each of their values into the shared TranslationUiState,
 * and loads saved translation settings once. startConversationalPipeline prepares the translation
 * router and the dual speech recognizer, starts audio capture, then runs four stage coroutines
 * side by side until its job is cancelled. stop cancels that job, whose finally block stops
 * capture and speech output and resets the live indicators; release also ends the state mirroring
 * and frees the recognizer and router.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.stt.DualLanguageSttManager
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.translation.ConversationalTranslationRouter
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsEngine
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Kapselt die Live-Uebersetzungs-Pipeline in 6 koordinierte Stufen. */
class ConversationalPipelineOrchestrator(
    internal val audioHardwareManager: AudioHardwareManager,
    internal val dualSttManager: DualLanguageSttManager,
    internal val translationRouter: ConversationalTranslationRouter,
    internal val ttsEngine: TtsEngine,
    private val scope: CoroutineScope,
    private val networkMonitor: NetworkConnectivityMonitor? = null,
    private val translationPreferences: TranslationPreferences? = null
) {
    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        private const val TAG = "ConversationalOrchestrator"
        const val MAX_CONVERSATION_HISTORY = 500
    }

    // Interner State-Flow fuer alle UI-relevanten Statusinformationen
    internal val _uiState = MutableStateFlow(
        TranslationUiState(
            sourceLanguage = Locale.GERMAN,
            targetLanguage = Locale.ENGLISH,
            isAutoScrollEnabled = true
        )
    )
    /**
     * Read-only view of the state; all writes go through _uiState.update, so concurrent collectors
     * each apply their change atomically to the latest value.
     */
    val uiState: StateFlow<TranslationUiState> = _uiState.asStateFlow()

    // Der Job, der die gesamte Live-Uebersetzungs-Pipeline steuert
    internal var pipelineJob: Job? = null

    /**
     * A supervisor job, so a failing collector does not cancel the other collectors or the
     * pipeline.
     */
    private val orchestratorJob = SupervisorJob()
    /**
     * Adding a fresh Job to the context replaces the caller scope's job, so these coroutines are
     * not children of that job and only release() cancels them.
     */
    private val orchestratorScope = CoroutineScope(scope.coroutineContext + orchestratorJob)

    init {
        // Audio-Geraetestatus ins UI spiegeln
        orchestratorScope.launch {
            // Each input state shows its device label; only the two input-device fields change, so
            // concurrent updates from the other collectors are kept.
            audioHardwareManager.inputDeviceState.collect(InputDeviceStateCollector(this@ConversationalPipelineOrchestrator))
        }

        orchestratorScope.launch {
            // Output routing is mirrored the same way as the input device, and speech output
            // follows it.
            audioHardwareManager.outputDeviceState.collect(OutputDeviceStateCollector(this@ConversationalPipelineOrchestrator))
        }

        // Left and right levels and signal flags are collected separately, so each one reaches the
        // UI as soon as it changes.
        orchestratorScope.launch {
            audioHardwareManager.speakerLeftDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerLeftDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerRightDbfs.collect { dbfs ->
                _uiState.update { it.copy(speakerRightDbfs = dbfs) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerLeftSignalDetected.collect { active ->
                _uiState.update { it.copy(isSpeakerLeftActive = active) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerRightSignalDetected.collect { active ->
                _uiState.update { it.copy(isSpeakerRightActive = active) }
            }
        }
        // Stereo input status and capture diagnostics are passed through unchanged.
        orchestratorScope.launch {
            audioHardwareManager.isStereoInputActive.collect { stereo ->
                _uiState.update { it.copy(isStereoInputActive = stereo) }
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.captureDiagnostics.collect(DiagnosticsCollector(_uiState))
        }

        // TTS-Speaking-State automatisch ins UI spiegeln
        orchestratorScope.launch {
            // Mirrors speech output activity, including playback started by replayUtterance
            // outside the pipeline.
            ttsEngine.isSpeaking.collect { speaking ->
                _uiState.update { it.copy(ttsSpeaking = speaking) }
            }
        }

        // Konnektivitaet ins UI spiegeln
        if (networkMonitor != null) {
            // Connectivity is only mirrored when a monitor was supplied; otherwise isOnline keeps
            // its default.
            orchestratorScope.launch {
                networkMonitor.watchNetworkOnline(this@ConversationalPipelineOrchestrator)
            }
        }

        // Uebersetzungs-Praeferenz laden und in UI-State uebernehmen
        if (translationPreferences != null) {
            // Preferences are read synchronously during construction, so the first emitted state
            // already holds the saved settings.
            val voicePref = translationPreferences.loadTtsVoicePreference()
            _uiState.update {
                // Both speakers start with the same saved voice preference; the setters below can
                // later diverge them. The cloud timeout is looked up for the provider just loaded.
                it.copy(
                    translationMode = translationPreferences.loadTranslationMode(),
                    cloudProvider = translationPreferences.loadCloudProvider(),
                    hasCustomGeminiApiKey = translationPreferences.hasCustomGeminiApiKey(),
                    customGeminiApiKey = translationPreferences.loadCustomGeminiApiKey().orEmpty(),
                    deeplApiKey = translationPreferences.loadDeeplApiKey().orEmpty(),
                    deeplFormality = translationPreferences.loadFormality(),
                    cloudTimeoutMs =
                        translationPreferences.loadCloudTimeoutMs(translationPreferences.loadCloudProvider()),
                    speakerAVoicePreference = voicePref,
                    speakerBVoicePreference = voicePref
                )
            }
        }
    }

    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) {
        _uiState.update { it.copy(speakerAVoicePreference = preference) }
    }

    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) {
        _uiState.update { it.copy(speakerBVoicePreference = preference) }
    }

    /** Setzt beide Sprachen gemeinsam (STT-Engine wird live umgerichtet). */
    fun setLanguages(localeA: Locale, localeB: Locale) {
        // The UI state changes at once, while the recognizer and router are updated later in a
        // coroutine, so for a short time the engines can still use the old pair.
        _uiState.update {
            it.copy(sourceLanguage = localeA, targetLanguage = localeB)
        }
        orchestratorScope.launch {
            // Only the ISO language codes are passed on, so the region of a Locale is dropped
            // (en_US becomes "en").
            dualSttManager.setLanguages(localeA.language, localeB.language)
            translationRouter.updateLanguages(localeA.language, localeB.language)
        }
    }

    /** Vertauscht die beiden Gespraechssprachen. */
    fun swapLanguages() {
        // Example: source German and target English become setLanguages(English, German), which
        // re-routes both engines.
        val current = _uiState.value
        setLanguages(current.targetLanguage, current.sourceLanguage)
    }

    /**
     * Setzt den Pausenstatus, ohne die Pipeline zu beenden.
     */
    fun pause() {
        // Only the flag changes; nothing here stops capture or the stage coroutines.
        _uiState.update { it.copy(isPaused = true) }
    }

    fun resume() {
        _uiState.update { it.copy(isPaused = false) }
    }

    fun togglePause() {
        _uiState.update { it.copy(isPaused = !it.isPaused) }
    }

    /** Leert den Konversationsverlauf. */
    fun clearHistory() {
        // Clears partial and final texts, the utterance list and latencies, but leaves the
        // languages, settings and pipeline status as they are.
        _uiState.update {
            it.copy(
                pendingPartialA = "",
                lastTranslationA = "",
                pendingPartialB = "",
                lastTranslationB = "",
                conversationHistory = emptyList(),
                speakerAInterimUtterance = null,
                speakerBInterimUtterance = null,
                lastUtterance = null,
                lastApiLatencyMsA = null,
                lastApiLatencyMsB = null
            )
        }
    }

    /**
     * Spielt eine bereits gesprochene Aeusserung erneut ueber TTS ab -
     * in der Zielsprache, mit der Stimmpraeferenz des Zuhoerers.
     */
    fun replayUtterance(utterance: UtteranceItem) {
        // Blank translations are skipped, so nothing is spoken.
        if (utterance.translatedText.isBlank()) return
        // The replay is for the listener: an utterance by speaker A is spoken with speaker B's
        // voice preference, and the other way round.
        val pref = if (utterance.speaker == SpeakerId.SPEAKER_A) {
            _uiState.value.speakerBVoicePreference
        } else {
            _uiState.value.speakerAVoicePreference
        }
        ttsEngine.speakInLanguage(utterance.translatedText, utterance.targetLanguage, pref)
    }

    /**
     * Startet den Pipeline-Ablauf in einer eigenen Coroutine.
     */
    fun startConversationalPipeline(
        localeA: Locale = _uiState.value.sourceLanguage,
        localeB: Locale = _uiState.value.targetLanguage
    ) {
        // A second start while the job is running is ignored, so only one capture and one set of
        // stages exist at a time.
        if (pipelineJob?.isActive == true) {
            Log.w(TAG, "Conversational pipeline already active.")
            return
        }

        // Sprachen fuer die Engines uebernehmen (Default: zuletzt gesetzte
        // Gespraechssprachen aus dem State).
        setLanguages(localeA, localeB)

        // Resets per-session fields but keeps the utterance history, so a restarted session
        // continues the same conversation list.
        _uiState.update {
            it.copy(
                isPipelineActive = true,
                isPaused = false,
                isTranslating = true,
                pendingPartialA = "",
                pendingPartialB = "",
                lastUtterance = null,
                errorMessage = null,
                isAutoScrollEnabled = true,
                lastApiLatencyMsA = null,
                lastApiLatencyMsB = null
            )
        }

        // Launched in orchestratorScope, so release() cancelling orchestratorJob also ends the
        // pipeline.
        pipelineJob = orchestratorScope.launch {
            try {
                // ----------
                // Pipeline Stage 1: Init
                // ----------
                // 1a. Beide Uebersetzungsrichtungen vorab vorbereiten
                val preparation = translationRouter.prepareBothDirections()

                // A failed preparation only records an error message; the pipeline still goes on
                // to the recognizer and capture.
                preparation.exceptionOrNull()?.let { error ->
                    Log.e(TAG, "Uebersetzungsmodelle konnten nicht initialisiert werden: ${error.message}", error)
                    _uiState.update { it.copy(errorMessage = "Uebersetzungsmodelle konnten nicht geladen werden: ${error.message}") }
                }

                // 1b. Beide STT-Engines initialisieren
                try {
                    // A recognizer failure is handled the same way and, if both steps fail, its
                    // message replaces the translation error.
                    dualSttManager.initialize()
                } catch (e: Exception) {
                    Log.e(TAG, "Dual-STT-Initialisierung fehlgeschlagen: ${e.message}", e)
                    _uiState.update { it.copy(errorMessage = "Spracherkennung konnte nicht initialisiert werden: ${e.message}") }
                }

                // ----------
                // Pipeline Stage 2: Capture
                // ----------
                audioHardwareManager.startCapture(this)

                // ----------
                // Pipeline Stages 3-6 laufen parallel
                // ----------
                launch { SpeakerLeftCollector(this@ConversationalPipelineOrchestrator).collect() }

                // The stages run as children of the pipeline job, so cancelling that job cancels
                // all of them together.
                launch { SpeakerRightCollector(this@ConversationalPipelineOrchestrator).collect() }

                launch { InterimTranscriptCollector(this@ConversationalPipelineOrchestrator).collect() }

                launch { dualSttManager.conversationalFinal.collect(FinalTranscriptSink(this@ConversationalPipelineOrchestrator)) }

                // Warte, bis der Pipeline-Job abgebrochen wird
                awaitCancellation()
            } catch (e: CancellationException) {
                // Normal end through stop() or release(); no error is shown for it.
                Log.i(TAG, "Conversational pipeline coroutine cancelled.")
            } catch (e: Exception) {
                Log.e(TAG, "Conversational pipeline execution error", e)
                // Any other exception marks the pipeline inactive and shows its message; the
                // finally block still runs the cleanup.
                _uiState.update { it.copy(isPipelineActive = false, errorMessage = "Pipeline-Fehler: ${e.message}") }
            } finally {
                // Cleanup bei Beendigung, unless a stop and a new start have already handed the
                // pipeline to a newer job: its capture and state are then left alone.
                if (pipelineJob == null || pipelineJob === coroutineContext[Job]) {
                    audioHardwareManager.stopCapture()
                    // Teardown is launched in the caller's scope, not orchestratorScope, so it still
                    // runs when release() has already cancelled orchestratorJob.
                    scope.launch { dualSttManager.resetStream() }
                    ttsEngine.stop()
                    // Capture has stopped, so the level meters drop to -120 dBFS and both speaker
                    // flags turn off instead of keeping their last values.
                    _uiState.update { it.copy(
                        isPipelineActive = false,
                        isTranslating = false,
                        isPaused = false,
                        speakerLeftDbfs = -120f,
                        speakerRightDbfs = -120f,
                        isSpeakerLeftActive = false,
                        isSpeakerRightActive = false
                    )}
                }
            }
        }
    }

    /**
     * Stoppt die Live-Uebersetzung.
     */
    fun stop() {
        // The reference is cleared before cancelling, so a repeated stop() does nothing and a new
        // start is not blocked by the cancelled job.
        val activeJob = pipelineJob
        pipelineJob = null
        // Speech output is stopped at once instead of waiting for the cancelled job's finally
        // block.
        ttsEngine.stop()
        activeJob?.cancel()
    }

    fun release() {
        // Ends the pipeline first, then the mirroring coroutines, then frees the recognizer and
        // router, so no collector or stage keeps using them.
        stop()
        orchestratorJob.cancel()
        dualSttManager.release()
        translationRouter.release()
    }
}
