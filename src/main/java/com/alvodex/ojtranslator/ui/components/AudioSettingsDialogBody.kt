/*
 * Renders a settings panel as a segmented tab strip above a scrollable body that shows one of
 * three tab composables, chosen by the index held in the shared selectedTab state. The class holds
 * setting values and change callbacks supplied by the caller and passes them unchanged to the tab
 * for the current index. It never changes a setting itself; it only calls the callbacks. Clicking
 * a tab writes its index into selectedTab, and because the strip and the when block both read
 * intValue, both are redrawn together. Titles and bodies are matched only by position, so a title
 * at index 3 or above shows an empty body.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference

/**
 * Every property is a read-only val, so the values shown are the ones captured when the instance
 * was built. After a callback fires, the caller must pass updated values to see the change. The
 * only mutable state is selectedTab, which the caller owns, so the chosen tab can outlive this
 * instance or be set from outside.
 */
class AudioSettingsDialogBody(
    private val tabTitles: List<String>,
    private val selectedTab: MutableIntState,
    private val translationMode: TranslationMode,
    private val cloudProvider: CloudTranslationProvider,
    private val isOnline: Boolean,
    private val hasCustomGeminiApiKey: Boolean,
    private val geminiApiKey: String,
    private val deeplApiKey: String,
    private val deeplFormality: DeeplFormality,
    private val cloudTimeoutMs: Long,
    private val ttsVoicePreference: TtsVoicePreference,
    private val onTranslationModeChanged: (TranslationMode) -> Unit,
    private val onCloudProviderChanged: (CloudTranslationProvider) -> Unit,
    private val onGeminiApiKeyChanged: (String) -> Unit,
    private val onClearCustomGeminiApiKey: () -> Unit,
    private val onDeeplApiKeyChanged: (String) -> Unit,
    private val onDeeplFormalityChanged: (DeeplFormality) -> Unit,
    private val onCloudTimeoutMsChanged: (Long) -> Unit,
    private val onTtsVoicePreferenceChanged: (TtsVoicePreference) -> Unit,
    private val availableInputs: List<AudioDeviceDescriptor>,
    private val availableOutputs: List<AudioDeviceDescriptor>,
    private val currentInputSelection: AudioInputSelection,
    private val currentOutputSelection: AudioOutputSelection,
    private val onInputSelectionChanged: (AudioInputSelection) -> Unit,
    private val onOutputSelectionChanged: (AudioOutputSelection) -> Unit,
    private val currentDbfs: Float,
    private val isSignalDetected: Boolean,
    private val isMonitoringActive: Boolean,
    private val onStartSignalMonitoring: () -> Unit,
    private val onStopSignalMonitoring: () -> Unit,
    private val onCheckForUpdates: () -> Unit,
) {
    // The operator form lets an instance be called like a function, as dialog(). Because it is
    // @Composable, that call must happen inside a composition.
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Segmented tab strip; the selected tab is raised on a surface-colored card
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each tab gets weight(1f), so all tabs share the row width equally after the 4dp
                // gaps. For example, three titles each take one third of what remains.
                tabTitles.forEachIndexed { index, title ->
                    val selected = selectedTab.intValue == index
                    // The whole Surface is clickable, not just the text. Unselected tabs are
                    // transparent and have no shadow, so the translucent surfaceVariant row shows
                    // through them. Only the selected tab stands out, with the solid surface color
                    // and a 2dp shadow.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { selectedTab.intValue = index },
                        shape = RoundedCornerShape(11.dp),
                        color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent,
                        shadowElevation = if (selected) 2.dp else 0.dp,
                    ) {
                        // The label fills the tab width and is centered, so it sits in the middle
                        // of each weighted slot. SemiBold weight marks the selected tab in
                        // addition to its color.
                        Text(
                            text = title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            textAlign = TextAlign.Center,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            // heightIn caps the body at 480dp, and verticalScroll lets taller content scroll
            // inside that cap. The padding comes after verticalScroll, so it belongs to the
            // scrolled content. One remembered scroll state serves all three tabs, so switching
            // tabs does not by itself reset the scroll position.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This when has no else branch. Any index other than 0, 1 or 2 leaves the body
                // empty. For example, selectedTab set to 3 with four titles shows a blank area
                // under the strip.
                when (selectedTab.intValue) {
                    // Only this tab receives the API keys, formality, timeout and voice
                    // preference, along with their callbacks.
                    0 -> TranslationAndVoiceTab(
                        translationMode = translationMode,
                        cloudProvider = cloudProvider,
                        isOnline = isOnline,
                        hasCustomGeminiApiKey = hasCustomGeminiApiKey,
                        geminiApiKey = geminiApiKey,
                        deeplApiKey = deeplApiKey,
                        deeplFormality = deeplFormality,
                        cloudTimeoutMs = cloudTimeoutMs,
                        ttsVoicePreference = ttsVoicePreference,
                        onTranslationModeChanged = onTranslationModeChanged,
                        onCloudProviderChanged = onCloudProviderChanged,
                        onGeminiApiKeyChanged = onGeminiApiKeyChanged,
                        onClearCustomGeminiApiKey = onClearCustomGeminiApiKey,
                        onDeeplApiKeyChanged = onDeeplApiKeyChanged,
                        onDeeplFormalityChanged = onDeeplFormalityChanged,
                        onCloudTimeoutMsChanged = onCloudTimeoutMsChanged,
                        onTtsVoicePreferenceChanged = onTtsVoicePreferenceChanged,
                    )
                    // This tab gets the device lists, the current selections and the signal
                    // readings. Starting and stopping monitoring is left entirely to the two
                    // callbacks.
                    1 -> AudioHardwareTab(
                        availableInputs = availableInputs,
                        availableOutputs = availableOutputs,
                        currentInputSelection = currentInputSelection,
                        currentOutputSelection = currentOutputSelection,
                        onInputSelectionChanged = onInputSelectionChanged,
                        onOutputSelectionChanged = onOutputSelectionChanged,
                        currentDbfs = currentDbfs,
                        isSignalDetected = isSignalDetected,
                        isMonitoringActive = isMonitoringActive,
                        onStartSignalMonitoring = onStartSignalMonitoring,
                        onStopSignalMonitoring = onStopSignalMonitoring,
                    )
                    // isOnline, translationMode and cloudProvider are the same constructor values
                    // that tab 0 receives, so both tabs always show the same state.
                    2 -> SystemInfoTab(
                        isOnline = isOnline,
                        translationMode = translationMode,
                        cloudProvider = cloudProvider,
                        onCheckForUpdates = onCheckForUpdates,
                    )
                }
            }
        }
    }
}
