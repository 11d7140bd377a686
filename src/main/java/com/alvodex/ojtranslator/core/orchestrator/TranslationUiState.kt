/*
 * The screen's state, written by both orchestrators (the conversational one's conversation fields
 * are bridged into the main one's) and read by the UI. UtteranceItem is one recognized utterance
 * with its translation; LatencyDiagnostics the timings of the last spoken one.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics
import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.translation.TranslationSource
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * INTERIM and FINAL are the only statuses; status is a plain field, so an item moves from one to
 * the other through copy().
 */
enum class UtteranceStatus { INTERIM, FINAL }

/**
 * The defaults of timestamp and id are evaluated at construction, so each new item gets the
 * current time and a fresh random id, while copy() keeps both. An item can thus go from INTERIM to
 * FINAL with its translation filled in and still carry the same id and time. speaker and
 * translationSource stay null unless the caller sets them. For the clipboard text, "Hallo" with
 * translation "Hello" gives the two on separate lines; a blank translation, the default, gives
 * "Hallo" alone.
 */
data class UtteranceItem(
    val originalText: String,
    val translatedText: String = "",
    val sourceLanguage: Locale,
    val targetLanguage: Locale,
    val status: UtteranceStatus,
    val speaker: SpeakerId? = null,
    val translationSource: TranslationSource? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString(),
) {
    /**
     * A new formatter is built on every read, with the device's default locale and time zone and a
     * 24-hour clock; a timestamp at 2:05:09 pm local time reads 14:05:09.
     */
    val formattedTime: String get() = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))

    /** Original and translation as one text, for the clipboard. */
    val exportableText: String
        get() = if (translatedText.isBlank()) originalText else "$originalText\n$translatedText"
}

/**
 * Every field defaults to 0, so a default instance carries no timing; the Ms fields are durations
 * in milliseconds. TranslationUiState holds this as nullable, and null there is distinct from a
 * zeroed instance.
 */
data class LatencyDiagnostics(
    val endpointTimestamp: Long = 0L,
    val sttLatencyMs: Long = 0L,
    val translationLatencyMs: Long = 0L,
    val ttsLatencyMs: Long = 0L,
    val endToEndLatencyMs: Long = 0L,
)

/**
 * An immutable snapshot: changes are made by copying it with the changed fields, as the collectors
 * do through _uiState.update, which leaves the other fields as they are. The defaults describe an
 * idle screen: German to English, HYBRID mode with GEMINI as cloud provider, offline, nothing
 * active or paused, no devices, empty texts and history, decibel levels at -120 dBFS and linear
 * levels at zero. conversationHistory is a read-only List, so adding an utterance means building a
 * new list and copying the state with it.
 */
data class TranslationUiState(
    // Languages and mode
    val sourceLanguage: Locale = Locale.GERMAN,
    val targetLanguage: Locale = Locale.ENGLISH,
    val isConversationalMode: Boolean = false,
    val isTranslating: Boolean = false,
    val isPipelineActive: Boolean = false,
    val isPaused: Boolean = false,
    val isMonitoring: Boolean = false,
    val isOnline: Boolean = false,
    val errorMessage: String? = null,
    val isAutoScrollEnabled: Boolean = true,
    // Settings
    val translationMode: TranslationMode = TranslationMode.HYBRID,
    val cloudProvider: CloudTranslationProvider = CloudTranslationProvider.GEMINI,
    val hasCustomGeminiApiKey: Boolean = false,
    val customGeminiApiKey: String = "",
    val deeplApiKey: String = "",
    val deeplFormality: DeeplFormality = DeeplFormality.DEFAULT,
    val cloudTimeoutMs: Long = TranslationPreferences.DEFAULT_TIMEOUT_MS,
    val ttsVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
    val speakerAVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
    val speakerBVoicePreference: TtsVoicePreference = TtsVoicePreference.SYSTEM_DEFAULT,
    // Audio devices and levels
    val availableInputDevices: List<AudioDeviceDescriptor> = emptyList(),
    val availableOutputDevices: List<AudioDeviceDescriptor> = emptyList(),
    val inputSelection: AudioInputSelection = AudioInputSelection(),
    val outputSelection: AudioOutputSelection = AudioOutputSelection(),
    val selectedInput: AudioInputSelection = AudioInputSelection(),
    val selectedOutput: AudioOutputSelection = AudioOutputSelection(),
    val inputMicrophones: List<AudioDeviceDescriptor> = emptyList(),
    val outputCaptureDevices: List<AudioDeviceDescriptor> = emptyList(),
    val inputDeviceLabel: String? = null,
    val inputDeviceLocked: Boolean = false,
    val outputDeviceName: String? = null,
    val outputDeviceLabel: String? = null,
    val outputDeviceSupportsLowLatencyTts: Boolean = false,
    val hasEarbuds: Boolean = false,
    val audioLevel: Float = 0f,
    val audioLevelDbfs: Float = -120f,
    val inputAudioLevel: Float = 0f,
    val inputLevel: Float = 0f,
    val outputLevel: Float = 0f,
    val isSignalDetected: Boolean = false,
    val speakerLeftDbfs: Float = -120f,
    val speakerRightDbfs: Float = -120f,
    val isSignalDetectedLeft: Boolean = false,
    val isSignalDetectedRight: Boolean = false,
    val isSpeakerLeftActive: Boolean = false,
    val isSpeakerRightActive: Boolean = false,
    val isStereoInputActive: Boolean = false,
    val captureDiagnostics: AudioCaptureDiagnostics = AudioCaptureDiagnostics(),
    val latencyDiagnostics: LatencyDiagnostics? = null,
    val outputCaptureSilent: Boolean = false,
    // Speech
    val isSpeaking: Boolean = false,
    val ttsSpeaking: Boolean = false,
    val isRecognitionActive: Boolean = false,
    val isFlagActive: Boolean = false,
    val isGeoEnabled: Boolean = false,
    val sessionFlag: Boolean = false,
    val translationProgress: Float = 0f,
    // Listening-mode texts
    val originalText: String = "",
    val previousOriginalText: String = "",
    val translatedText: String = "",
    val previousTranslatedText: String = "",
    val interimTranscript: String = "",
    val currentTranscript: String = "",
    val interimTranslation: String = "",
    val currentTranslation: String = "",
    val currentUtterance: UtteranceItem? = null,
    val interimUtterance: UtteranceItem? = null,
    val conversationHistory: List<UtteranceItem> = emptyList(),
    // Conversation mode
    val activeSpeaker: SpeakerId? = null,
    val isListeningA: Boolean = false,
    val isListeningB: Boolean = false,
    val speakerAInterimUtterance: UtteranceItem? = null,
    val speakerBInterimUtterance: UtteranceItem? = null,
    val latestSpeakerAUtterance: UtteranceItem? = null,
    val latestSpeakerBUtterance: UtteranceItem? = null,
    val lastUtterance: UtteranceItem? = null,
    val partialTranscription: String = "",
    val finalizedTranscription: String = "",
    val finalizedTranslation: String = "",
    val liveOriginalText: String = "",
    val finalOriginalText: String = "",
    val liveTranslatedText: String = "",
    val pendingPartialA: String = "",
    val pendingPartialB: String = "",
    val lastTranslationA: String = "",
    val lastTranslationB: String = "",
    val lastApiLatencyMsA: Long? = null,
    val lastApiLatencyMsB: Long? = null,
)
