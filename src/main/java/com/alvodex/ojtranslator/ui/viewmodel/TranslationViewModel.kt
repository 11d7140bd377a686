/*
 * The screen's view model: exposes the orchestrator's state and hands each user action to it.
 */
package com.alvodex.ojtranslator.ui.viewmodel

import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.orchestrator.TranslationPipelineOrchestrator
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds no state of its own. Every method forwards to the orchestrator in a single call and
 * returns that call's result, so any ordering or validation rules are the orchestrator's.
 */
class TranslationViewModel(private val orchestrator: TranslationPipelineOrchestrator) {
    /**
     * Read once at construction and exposed as that same StateFlow reference, so the UI observes
     * the orchestrator's updates directly.
     */
    val uiState: StateFlow<TranslationUiState> = orchestrator.uiState

    /**
     * ConversationModeTest calls start, stop and start in quick succession and expects the last
     * session to keep running.
     */
    fun startTranslation() = orchestrator.startPipeline()
    fun stopTranslation() = orchestrator.stopPipeline()
    fun setSourceLanguage(locale: Locale) = orchestrator.setSourceLanguage(locale)
    fun setTargetLanguage(locale: Locale) = orchestrator.setTargetLanguage(locale)
    fun swapLanguages() = orchestrator.swapLanguages()
    /**
     * ListeningModeTest shows that audio arriving between pause and resume adds no history item.
     */
    fun pauseListening() = orchestrator.pauseListening()
    fun resumeListening() = orchestrator.resumeListening()
    fun clearHistory() = orchestrator.clearHistory()
    fun replayUtterance(utterance: UtteranceItem) = orchestrator.replayUtterance(utterance)
    /**
     * The view model calls these select, while the orchestrator calls them set; the device
     * selection is passed unchanged.
     */
    fun selectInputDevice(selection: AudioInputSelection) = orchestrator.setInputSelection(selection)
    fun selectOutputDevice(selection: AudioOutputSelection) = orchestrator.setOutputSelection(selection)
    fun startSignalMonitoring() = orchestrator.startSignalMonitoring()
    fun stopSignalMonitoring() = orchestrator.stopSignalMonitoring()
    fun setTranslationMode(mode: TranslationMode) = orchestrator.setTranslationMode(mode)
    fun setCloudProvider(provider: CloudTranslationProvider) = orchestrator.setCloudProvider(provider)
    fun setGeminiApiKey(key: String) = orchestrator.setGeminiApiKey(key)
    fun clearCustomGeminiApiKey() = orchestrator.clearCustomGeminiApiKey()
    fun setDeeplApiKey(key: String) = orchestrator.setDeeplApiKey(key)
    fun setDeeplFormality(formality: DeeplFormality) = orchestrator.setDeeplFormality(formality)
    /**
     * The timeout is in milliseconds and passed on as given.
     */
    fun setCloudTimeoutMs(timeoutMs: Long) = orchestrator.setCloudTimeoutMs(timeoutMs)
    fun setTtsVoicePreference(preference: TtsVoicePreference) = orchestrator.setTtsVoicePreference(preference)
    /**
     * ConversationModeTest shows that turning this off during a session ends capture and
     * translation.
     */
    fun setConversationalMode(enabled: Boolean) = orchestrator.setConversationalMode(enabled)
    fun setSpeakerAVoicePreference(preference: TtsVoicePreference) = orchestrator.setSpeakerAVoicePreference(preference)
    fun setSpeakerBVoicePreference(preference: TtsVoicePreference) = orchestrator.setSpeakerBVoicePreference(preference)
}
