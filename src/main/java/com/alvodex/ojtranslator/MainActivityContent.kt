/*
 * Builds the main Compose UI by binding two state flows reached through the owning activity, the
 * translation view model's state and the update manager's state, to MainScreen and UpdateDialog.
 * Almost every user action in the screen becomes one direct call on the view model. Start and stop
 * also start or stop the foreground service. Update checks and installs run as coroutines on the
 * activity's lifecycle scope. The class keeps no state of its own, so Content reads
 * owner.viewModel and owner.updateManager each time it composes, and both must be ready when it
 * first composes.
 */
package com.alvodex.ojtranslator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.core.update.UpdateInfo
import com.alvodex.ojtranslator.core.update.UpdateUiState
import com.alvodex.ojtranslator.ui.components.MainScreen
import com.alvodex.ojtranslator.ui.components.UpdateDialog
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Keeps only the activity reference, and reaches the view model, update manager, application
 * context and lifecycle scope through it, so an instance should not outlive that activity.
 */
internal class MainActivityContent(private val owner: MainActivity) {

    @Composable
    fun Content() {
        // One full-size parent holds both children, and UpdateDialog is emitted after MainScreen.
        Box(modifier = Modifier.fillMaxSize()) {
            // collectAsState subscribes to the flow, and each newly emitted TranslationUiState
            // recomposes this content. The delegate reads its current value.
            val uiState: TranslationUiState by owner.viewModel.uiState.collectAsState()
            // Update state comes from a separate flow, so update progress and dialog visibility
            // change without passing through the view model.
            val updateState: UpdateUiState by owner.updateManager.uiState.collectAsState()

            // onStart and onStop pair the view model call with the foreground service, calling the
            // view model first in both directions. Every other callback passes its argument
            // unchanged, so checks on values such as timeoutMs or API keys are left to the view
            // model.
            MainScreen(
                uiState = uiState,
                onStartTranslation = {
                    owner.viewModel.startTranslation()
                    TranslationForegroundService.start(owner.applicationContext)
                },
                onStopTranslation = {
                    owner.viewModel.stopTranslation()
                    TranslationForegroundService.stop(owner.applicationContext)
                },
                onSourceLanguageSelected = { sourceLocale: Locale ->
                    owner.viewModel.setSourceLanguage(sourceLocale)
                },
                onTargetLanguageSelected = { targetLocale: Locale ->
                    owner.viewModel.setTargetLanguage(targetLocale)
                },
                onSwapLanguages = { owner.viewModel.swapLanguages() },
                onPauseListening = { owner.viewModel.pauseListening() },
                onResumeListening = { owner.viewModel.resumeListening() },
                onClearConversation = { owner.viewModel.clearHistory() },
                onReplayUtterance = { utterance: UtteranceItem ->
                    owner.viewModel.replayUtterance(utterance)
                },
                onInputSelected = { inputSelection: AudioInputSelection ->
                    owner.viewModel.selectInputDevice(inputSelection)
                },
                onOutputSelected = { outputSelection: AudioOutputSelection ->
                    owner.viewModel.selectOutputDevice(outputSelection)
                },
                onMonitoringStart = { owner.viewModel.startSignalMonitoring() },
                onMonitoringStop = { owner.viewModel.stopSignalMonitoring() },
                onCheckForUpdates = {
                    owner.lifecycleScope.launch {
                        // The launch on lifecycleScope lets the click handler return at once, and
                        // the check is cancelled if the activity's lifecycle ends. Its outcome
                        // reaches the UI only through updateManager.uiState.
                        owner.checkForUpdates()
                    }
                },
                onTranslationModeChange = { mode: TranslationMode ->
                    owner.viewModel.setTranslationMode(mode)
                },
                onCloudProviderChange = { provider: CloudTranslationProvider ->
                    owner.viewModel.setCloudProvider(provider)
                },
                onGeminiKeyChange = { apiKey: String ->
                    owner.viewModel.setGeminiApiKey(apiKey)
                },
                onClearCustomGeminiApiKey = { owner.viewModel.clearCustomGeminiApiKey() },
                onDeeplKeyChange = { apiKey: String ->
                    owner.viewModel.setDeeplApiKey(apiKey)
                },
                onDeeplFormalityChange = { formality: DeeplFormality ->
                    owner.viewModel.setDeeplFormality(formality)
                },
                onCloudTimeoutChange = { timeoutMs: Long ->
                    owner.viewModel.setCloudTimeoutMs(timeoutMs)
                },
                onTtsVoiceChange = { preference: TtsVoicePreference ->
                    owner.viewModel.setTtsVoicePreference(preference)
                },
                onModeToggle = { enabled: Boolean ->
                    owner.viewModel.setConversationalMode(enabled)
                },
                onSpeakerAVoicePreferenceChange = { preference: TtsVoicePreference ->
                    owner.viewModel.setSpeakerAVoicePreference(preference)
                },
                onSpeakerBVoicePreferenceChange = { preference: TtsVoicePreference ->
                    owner.viewModel.setSpeakerBVoicePreference(preference)
                }
            )

            // The arguments are positional: first the install callback with the chosen UpdateInfo,
            // then the dismiss callback.
            UpdateDialog(
                updateState,
                { info: UpdateInfo ->
                    owner.lifecycleScope.launch {
                        // Like the update check, this runs on lifecycleScope and stops if the
                        // activity's lifecycle ends before it finishes.
                        owner.downloadUpdate(info)
                    }
                },
                { owner.updateManager.dismiss() }
            )
        }
    }
}
