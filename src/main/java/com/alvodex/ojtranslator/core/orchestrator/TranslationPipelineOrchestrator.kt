/*
 * Coordinates a speech-to-speech translation loop and exposes one combined UI state for it. The
 * init block copies many audio, TTS, network and history flows into `_uiState` for as long as
 * `orchestratorScope` lives, and restores saved settings from `TranslationPreferences`. In normal
 * mode, `startPipeline` launches one job with the path capture → STT → translate → TTS and keeps
 * it alive until `stopPipeline` cancels it; its finally block releases audio and resets the flags.
 * In conversational mode, start, pause, replay and swap calls go to
 * `ConversationalPipelineOrchestrator`. `release` must come last, because it cancels every
 * collector and any launch after it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import android.util.Log
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.stt.SttEngine
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationEngine
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsEngine
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The three optional dependencies can each be left out. Without preferences nothing is saved or
 * restored and the state keeps its defaults. Without a network monitor `isNetworkAvailable` is
 * never updated. Without a conversational orchestrator the conversational calls only change UI
 * flags.
 */
class TranslationPipelineOrchestrator(
    internal val audioHardwareManager: AudioHardwareManager,
    internal val sttEngine: SttEngine,
    internal val translationEngine: TranslationEngine,
    internal val ttsEngine: TtsEngine,
    private val scope: CoroutineScope,
    private val translationPreferences: TranslationPreferences? = null,
    private val networkMonitor: NetworkConnectivityMonitor? = null,
    // Dedicated dual-speaker conversational pipeline. [startPipeline] delegates to it while
    // [TranslationUiState.isConversationalMode] is on; [stopPipeline] always stops it.
    private val conversationalOrchestrator: ConversationalPipelineOrchestrator? = null
) {
    companion object {
        private const val TAG = "PipelineOrchestrator"
        /** Maximum number of utterances kept in the rolling conversation history. */
        const val MAX_CONVERSATION_HISTORY = 500
    }

    /**
     * Single mutable source of truth. Every setter and collector below writes it with `copy`, so
     * each write replaces only the fields it names and keeps the rest.
     */
    internal val _uiState = MutableStateFlow(TranslationUiState())
    val uiState: StateFlow<TranslationUiState> = _uiState.asStateFlow()

    /**
     * Holds the mono pipeline coroutine. `startPipeline` uses `isActive` on it to refuse a second
     * start, and `stopPipeline` clears it before cancelling.
     */
    internal var pipelineJob: Job? = null

    // Own supervisor scope on top of [scope]; cancelled in release().
    private val orchestratorJob: CompletableJob = SupervisorJob()
    /**
     * Takes the dispatcher and other context elements from `scope` but swaps in an unparented
     * SupervisorJob. A failure in one collector therefore does not cancel the others, and the
     * scope ends only when `orchestratorJob` is cancelled in `release`.
     */
    private val orchestratorScope = CoroutineScope(scope.coroutineContext + orchestratorJob)

    // Timestamp (ms) of the last final STT result.
    internal var lastEndpointTimestamp: Long = 0L

    /**
     * Each collector below mirrors exactly one source flow into the matching UI fields. They run
     * until `orchestratorJob` is cancelled.
     */
    init {
        orchestratorScope.launch {
            audioHardwareManager.inputDeviceState.collect(DeviceLabelCollector(this@TranslationPipelineOrchestrator))
        }
        orchestratorScope.launch {
            audioHardwareManager.outputDeviceState.collect(AudioOutputStateCollector(this@TranslationPipelineOrchestrator))
        }
        orchestratorScope.launch {
            audioHardwareManager.availableInputDevices.collect { devices ->
                _uiState.value = _uiState.value.copy(availableInputDevices = devices)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.availableOutputDevices.collect { devices ->
                _uiState.value = _uiState.value.copy(availableOutputDevices = devices)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.inputSelection.collect { selection ->
                _uiState.value = _uiState.value.copy(inputSelection = selection)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.outputSelection.collect { selection ->
                _uiState.value = _uiState.value.copy(outputSelection = selection)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.audioLevelDbfs.collect { dbfs ->
                _uiState.value = _uiState.value.copy(audioLevelDbfs = dbfs)
            }
        }

        // Captured-frame diagnostic stats.
        orchestratorScope.launch {
            // One diagnostics emission replaces the whole snapshot, so the UI never shows a mix of
            // old and new values.
            audioHardwareManager.captureDiagnostics.collect(DiagnosticsCollector(_uiState))
        }

        // Mic-signal detection.
        orchestratorScope.launch {
            audioHardwareManager.isSignalDetected.collect { detected ->
                _uiState.value = _uiState.value.copy(isSignalDetected = detected)
            }
        }

        // Mirror TtsEngine.isSpeaking into the UI state.
        orchestratorScope.launch {
            ttsEngine.isSpeaking.collect { speaking ->
                _uiState.value = _uiState.value.copy(isSpeaking = speaking)
            }
        }

        // Restore the persisted TTS voice and cloud translation settings.
        translationPreferences?.let { prefs ->
            val savedTts = prefs.loadTtsVoicePreference()
            // The provider is loaded first because the timeout restored below is looked up under
            // this provider.
            val savedProvider = prefs.loadCloudProvider()
            // The engine gets the saved voice before the state reports it, so the first utterance
            // already uses the restored voice.
            ttsEngine.setVoicePreference(savedTts)
            // Missing keys become empty strings through `orEmpty`, so the state holds no null key.
            _uiState.update {
                it.copy(
                    ttsVoicePreference = savedTts,
                    cloudProvider = savedProvider,
                    translationMode = prefs.loadTranslationMode(),
                    hasCustomGeminiApiKey = prefs.hasCustomGeminiApiKey(),
                    customGeminiApiKey = prefs.loadCustomGeminiApiKey().orEmpty(),
                    deeplApiKey = prefs.loadDeeplApiKey().orEmpty(),
                    deeplFormality = prefs.loadFormality(),
                    // The timeout is stored per provider.
                    cloudTimeoutMs = prefs.loadCloudTimeoutMs(savedProvider)
                )
            }
        }

        // Mirror network connectivity into the UI state.
        networkMonitor?.let { monitor ->
            orchestratorScope.launch {
                monitor.isOnline.collect { online ->
                    _uiState.value = _uiState.value.copy(isOnline = online)
                }
            }
        }

        // Dual-Speaker: forward both channels' levels + signal-detect + stereo flag into UI state.
        orchestratorScope.launch {
            audioHardwareManager.speakerLeftDbfs.collect { dbfs ->
                _uiState.value = _uiState.value.copy(speakerLeftDbfs = dbfs)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.speakerRightDbfs.collect { dbfs ->
                _uiState.value = _uiState.value.copy(speakerRightDbfs = dbfs)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerLeftSignalDetected.collect { det ->
                _uiState.value = _uiState.value.copy(isSignalDetectedLeft = det)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isSpeakerRightSignalDetected.collect { det ->
                _uiState.value = _uiState.value.copy(isSignalDetectedRight = det)
            }
        }
        orchestratorScope.launch {
            audioHardwareManager.isStereoInputActive.collect { active ->
                _uiState.value = _uiState.value.copy(isStereoInputActive = active)
            }
        }

        // Conversational mode: mirror the dedicated pipeline's conversation state (its history
        // is capped at MAX_CONVERSATION_HISTORY there) into the shared UI state.
        if (conversationalOrchestrator != null) {
            orchestratorScope.launch {
                ConversationalUiCollector(conversationalOrchestrator, this@TranslationPipelineOrchestrator).collectUiState()
            }
        }
    }

    /**
     * The voice is saved, applied to the engine and then shown in the state, so a restart restores
     * what the user last picked.
     */
    fun setTtsVoicePreference(preference: TtsVoicePreference) {
        translationPreferences?.saveTtsVoicePreference(preference)
        ttsEngine.setVoicePreference(preference)
        _uiState.update { it.copy(ttsVoicePreference = preference) }
    }

    /**
     * Switch the translation mode. The choice is persisted so the
     * application restores it on next launch.
     */
    fun setTranslationMode(mode: TranslationMode) {
        translationPreferences?.saveTranslationMode(mode)
        _uiState.update { it.copy(translationMode = mode) }
    }

    /**
     * Switch the cloud translation provider.
     * Persisted immediately; the timeout is per-provider, so it is
     * re-read here to keep [TranslationUiState.cloudTimeoutMs] in sync.
     */
    fun setCloudProvider(provider: CloudTranslationProvider) {
        translationPreferences?.saveCloudProvider(provider)
        // With no preferences object the timeout falls back to the default, whatever the provider.
        val timeout = translationPreferences?.loadCloudTimeoutMs(provider) ?: TranslationPreferences.DEFAULT_TIMEOUT_MS
        _uiState.update { it.copy(cloudProvider = provider, cloudTimeoutMs = timeout) }
    }

    /**
     * Persist + apply the customer-supplied Gemini API key. Blank input
     * counts as no custom key.
     */
    fun setGeminiApiKey(key: String) {
        translationPreferences?.saveGeminiApiKey(key)
        _uiState.update {
            it.copy(
                hasCustomGeminiApiKey = key.trim().isNotBlank(),
                customGeminiApiKey = key.trim()
            )
        }
    }

    /** Explicitly drop the customer-supplied Gemini key. */
    fun clearCustomGeminiApiKey() {
        translationPreferences?.clearCustomGeminiApiKey()
        _uiState.update { it.copy(hasCustomGeminiApiKey = false, customGeminiApiKey = "") }
    }

    /** Persist + apply the DeepL API key. */
    fun setDeeplApiKey(key: String) {
        translationPreferences?.saveDeeplApiKey(key)
        _uiState.update { it.copy(deeplApiKey = key) }
    }

    /** Persist + apply the DeepL formality setting. */
    fun setDeeplFormality(formality: DeeplFormality) {
        translationPreferences?.saveFormality(formality)
        _uiState.update { it.copy(deeplFormality = formality) }
    }

    /**
     * Persist + apply the user-overridable cloud-translation timeout
     * for the ACTIVE provider. Stored per-provider.
     */
    fun setCloudTimeoutMs(timeoutMs: Long) {
        // The timeout is saved under the provider in the current state. After `setCloudProvider`
        // switches provider, a later call here writes to the new provider's slot.
        val provider = _uiState.value.cloudProvider
        translationPreferences?.saveCloudTimeoutMs(timeoutMs, provider)
        _uiState.update { it.copy(cloudTimeoutMs = timeoutMs) }
    }

    /**
     * Choose the microphone input (see [AudioHardwareManager.setInputSelection]).
     */
    fun setInputSelection(selection: AudioInputSelection) {
        // Only the hardware manager is changed here. The `inputSelection` collector in init
        // carries the new value into the UI state.
        audioHardwareManager.setInputSelection(selection)
        // One StateFlow collector keeps inputSelection in sync.
    }

    /**
     * Choose the translated-audio output device.
     */
    fun setOutputSelection(selection: AudioOutputSelection) {
        audioHardwareManager.setOutputSelection(selection)
    }

    /** Set the active source-language (STT / input). */
    fun setSourceLanguage(locale: Locale) {
        _uiState.update { it.copy(sourceLanguage = locale) }
        // Switch the STT engine to the new language
        orchestratorScope.launch {
            // The language switch runs in a coroutine, so this method returns before the STT
            // engine has changed language. The UI state, though, is updated at once.
            sttEngine.setLanguage(locale.language)
        }
    }

    /** Set the active target-language (translation output / TTS). */
    fun setTargetLanguage(locale: Locale) {
        _uiState.update { it.copy(targetLanguage = locale) }
        // Unlike the source side, the TTS language is set synchronously.
        ttsEngine.setLanguage(locale)
    }

    /**
     * Mode switch. A running pipeline is stopped first, then the conversational flag is set.
     */
    fun setConversationalMode(enabled: Boolean) {
        // `stopPipeline` also stops the conversational pipeline, so toggling in either direction
        // never leaves a pipeline running under the other mode's flag.
        if (_uiState.value.isTranslating) stopPipeline()
        _uiState.update { it.copy(isConversationalMode = enabled) }
        // Note: Speaker A/B voices and history are NOT cleared on mode toggle.
    }

    /**
     * Set Speaker A's TTS voice and push it to the conversational pipeline.
     */
    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) {
        conversationalOrchestrator?.setSpeakerAVoicePreference(preference)
        _uiState.update { it.copy(speakerAVoicePreference = preference) }
    }

    /** Set Speaker B's TTS voice. Mirrors [setSpeakerAVoicePreference]. */
    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) {
        conversationalOrchestrator?.setSpeakerBVoicePreference(preference)
        _uiState.update { it.copy(speakerBVoicePreference = preference) }
    }

    /**
     * Start the two-speaker conversational pipeline directly. Ensures conversational mode is on,
     * then starts the dedicated dual pipeline with the given languages.
     */
    fun startConversationalPipeline(
        localeA: Locale = _uiState.value.sourceLanguage,
        localeB: Locale = _uiState.value.targetLanguage
    ) {
        // Guarantee the conversational flag is set before starting.
        _uiState.update { it.copy(isConversationalMode = true) }
        // With no conversational orchestrator only the flag changes. The default locales are read
        // from the state at call time.
        conversationalOrchestrator?.startConversationalPipeline(localeA, localeB)
    }

    /** Swap source and target languages. */
    fun swapLanguages() {
        // Both locales are read before `setSourceLanguage` changes the state. Source de and target
        // en become source en and target de, and the translator is prepared for en→de.
        val state = _uiState.value
        val newSource = state.targetLanguage
        val newTarget = state.sourceLanguage
        setSourceLanguage(newSource)
        setTargetLanguage(newTarget)
        // Mirror the swap into the dedicated conversational pipeline (Speaker A/B swap).
        conversationalOrchestrator?.swapLanguages()
        orchestratorScope.launch {
            translationEngine.prepareTranslator(newSource.language, newTarget.language)
        }
    }

    // ─────────── Pause control ───────────

    /**
     * Pause listening. In conversational mode the dedicated pipeline is paused as well.
     */
    fun pauseListening() {
        // The dedicated pipeline is paused only in conversational mode. The `isPaused` flag is set
        // in both modes.
        if (_uiState.value.isConversationalMode) conversationalOrchestrator?.pause()
        _uiState.update { it.copy(isPaused = true) }
    }

    fun resumeListening() {
        // Mirrors `pauseListening`, forwarding only in conversational mode and clearing the flag
        // in both.
        if (_uiState.value.isConversationalMode) conversationalOrchestrator?.resume()
        _uiState.update { it.copy(isPaused = false) }
    }

    fun toggleListeningPause() {
        // The flag is flipped from its own current value, not from the conversational
        // orchestrator's state.
        if (_uiState.value.isConversationalMode) conversationalOrchestrator?.togglePause()
        _uiState.update { it.copy(isPaused = !it.isPaused) }
    }

    /** Delete every utterance from the current conversation history. */
    fun clearHistory() {
        // The dedicated history is cleared too, so its mirroring collector does not bring the old
        // entries back.
        conversationalOrchestrator?.clearHistory()
        _uiState.update {
            it.copy(
                originalText = "",
                previousOriginalText = "",
                translatedText = "",
                previousTranslatedText = "",
                conversationHistory = emptyList(),
                currentUtterance = null,
                latestSpeakerAUtterance = null,
                latestSpeakerBUtterance = null
            )
        }
    }

    /** Re-play a previous utterance through TTS (toward its own target language). */
    fun replayUtterance(utterance: UtteranceItem) {
        // Conversational replays are handed over in full. Only the mono path below drives TTS
        // directly.
        if (_uiState.value.isConversationalMode && conversationalOrchestrator != null) {
            conversationalOrchestrator.replayUtterance(utterance)
            return
        }
        // Mono fallback: speak the translation directly without re-running STT.
        if (utterance.translatedText.isBlank()) return
        // TTS is switched to the utterance's own target locale before speaking, so older items in
        // another language are spoken correctly.
        ttsEngine.setLanguage(utterance.targetLanguage)
        ttsEngine.speak(utterance.translatedText)
    }

    fun startSignalMonitoring() {
        // Monitoring is refused while translating, because the pipeline owns audio capture then.
        if (_uiState.value.isTranslating) return
        _uiState.update { it.copy(isMonitoring = true) }
        audioHardwareManager.startMonitoring(orchestratorScope)
    }

    fun stopSignalMonitoring() {
        // While translating, both the flag and capture are left alone, so stopping monitoring
        // cannot interrupt a running pipeline.
        if (!_uiState.value.isTranslating) {
            _uiState.update { it.copy(isMonitoring = false) }
            audioHardwareManager.stopMonitoring()
        }
    }

    /**
     * Default locales are read from the state at each call. In conversational mode the call is
     * forwarded and none of the mono setup below runs.
     */
    fun startPipeline(
        sourceLocale: Locale = _uiState.value.sourceLanguage,
        targetLocale: Locale = _uiState.value.targetLanguage
    ) {
        // Conversational mode runs its own dual-speaker pipeline.
        if (_uiState.value.isConversationalMode && conversationalOrchestrator != null) {
            conversationalOrchestrator.startConversationalPipeline(sourceLocale, targetLocale)
            return
        }

        // A second start while the job is alive only logs and returns, so there is at most one
        // mono pipeline.
        if (pipelineJob?.isActive == true) {
            Log.w(TAG, "Pipeline already active.")
            return
        }

        // These go through the public setters, so the STT and TTS engines switch language as well
        // as the state.
        setSourceLanguage(sourceLocale)
        setTargetLanguage(targetLocale)

        // Texts and errors from a previous run are cleared, and monitoring is marked off because
        // capture is taken over below.
        _uiState.update {
            it.copy(
                isTranslating = true,
                isPaused = false,
                isMonitoring = false,
                originalText = "",
                translatedText = "",
                currentUtterance = null,
                errorMessage = null
            )
        }

        pipelineJob = orchestratorScope.launch {
            try {
                // Preparation failure is only reported. The pipeline still goes on to start STT
                // and capture.
                translationEngine.prepareTranslator(sourceLocale.language, targetLocale.language)
                    .onFailure { error ->
                        Log.e(TAG, "Translation model preparation failed: ${error.message}", error)
                        _uiState.update {
                            it.copy(
                                errorMessage = "Übersetzungsmodell konnte nicht geladen werden: ${error.message}"
                            )
                        }
                    }

                try {
                    // An STT init failure is also only reported, and capture starts anyway.
                    sttEngine.initialize()
                } catch (e: Exception) {
                    Log.e(TAG, "STT Engine initialization failed: ${e.message}", e)
                    _uiState.update {
                        it.copy(
                            errorMessage = "Spracherkennung konnte nicht initialisiert werden: ${e.message}"
                        )
                    }
                }

                // Capture gets the pipeline coroutine as its scope, so it runs inside the job that
                // `stopPipeline` cancels.
                audioHardwareManager.startCapture(this)

                // Feed captured audio into the STT engine, dropped while paused or speaking.
                launch { collectAudio() }

                // Interim results show in the feed; each final one is translated, added to the
                // history and spoken (FinalTranscriptCollector).
                launch { InterimTranscriptJob(this@TranslationPipelineOrchestrator).invoke() }
                launch { FinalTranscriptJob(this@TranslationPipelineOrchestrator).invoke() }

                // Suspends the parent until cancelled. Without it the block would reach finally at
                // once and stop capture while the child collectors were still starting.
                awaitCancellation()
            } catch (e: CancellationException) {
                // Pipeline cancelled cleanly (stopPipeline / orchestratorScope cancelled) —
                // not an error. Cleanup still runs in finally.
                Log.i(TAG, "Pipeline coroutine cancelled.")
            } catch (e: Exception) {
                // Reached for non-cancellation exceptions thrown in this block's own sequence,
                // such as from `startCapture`.
                Log.e(TAG, "Pipeline execution error", e)
                _uiState.update { it.copy(isTranslating = false, errorMessage = "Pipeline-Fehler: ${e.message}") }
            } finally {
                // Cleanup runs on every exit path, whether cancelled or failed, unless a stop and a
                // new start have already handed the pipeline to a newer job.
                if (pipelineJob == null || pipelineJob === coroutineContext[Job]) {
                    audioHardwareManager.stopCapture()
                    // Runs on the outer scope, since this coroutine's scope is already torn down.
                    scope.launch { resetSttStream() }
                    // Flush any queued/in-flight TTS.
                    ttsEngine.stop()
                    // The levels are reset to silence so the meter does not freeze at the last value.
                    // A later `audioLevelDbfs` emission can still overwrite it.
                    _uiState.update {
                        it.copy(
                            isTranslating = false,
                            isPaused = false,
                            audioLevel = 0.0f,
                            audioLevelDbfs = -120.0f
                        )
                    }
                }
            }
        }
    }

    fun stopPipeline() {
        // Stop the dedicated conversational pipeline (if any) alongside the mono one.
        conversationalOrchestrator?.stop()
        // The field is cleared before cancelling, so a `startPipeline` right after stopping is not
        // blocked by a job that is still tearing down.
        val job = pipelineJob
        pipelineJob = null
        // Flush TTS synchronously so it stops the moment the user taps Stop, rather
        // than after job teardown completes.
        ttsEngine.stop()
        // Let the pipeline's own finally-block do the audio release and
        // state reset (isTranslating, isPaused, audio levels).
        job?.cancel()
    }

    /**
     * Stops the pipelines first, then releases the conversational side, then cancels
     * `orchestratorJob`. That ends every init collector, and any later launch on
     * `orchestratorScope` will not run.
     */
    fun release() {
        stopPipeline()
        conversationalOrchestrator?.release()
        orchestratorJob.cancel()
    }
}
