/*
 * The settings dialog that the input chip opens, around the tabbed AudioSettingsDialogBody, and
 * its three tabs: translation and voice, audio hardware, system.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.audio.AudioDeviceDescriptor
import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputMode
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.ui.theme.statusAmber
import com.alvodex.ojtranslator.ui.theme.statusGreen

/**
 * Every value comes in as a parameter and every change goes out through its callback, so the
 * dialog itself holds only the selected tab. Both dismissing the dialog and the close button call
 * onDismiss.
 */
@Composable
fun AudioSettingsDialog(
    availableInputDevices: List<AudioDeviceDescriptor>,
    availableOutputDevices: List<AudioDeviceDescriptor>,
    selectedInput: AudioInputSelection,
    selectedOutput: AudioOutputSelection,
    onInputSelected: (AudioInputSelection) -> Unit,
    onOutputSelected: (AudioOutputSelection) -> Unit,
    onDismiss: () -> Unit,
    currentDbfs: Float,
    isSignalDetected: Boolean,
    isMonitoringActive: Boolean,
    onMonitoringStart: () -> Unit,
    onMonitoringStop: () -> Unit,
    onCheckForUpdates: () -> Unit,
    translationMode: TranslationMode,
    cloudProvider: CloudTranslationProvider,
    isOnline: Boolean,
    hasCustomGeminiApiKey: Boolean,
    geminiApiKey: String,
    onClearCustomGeminiApiKey: () -> Unit,
    deeplApiKey: String,
    deeplFormality: DeeplFormality,
    cloudTimeoutMs: Long,
    ttsVoicePreference: TtsVoicePreference,
    onTranslationModeChange: (TranslationMode) -> Unit,
    onCloudProviderChange: (CloudTranslationProvider) -> Unit,
    onGeminiKeyChange: (String) -> Unit,
    onTestConnection: () -> Unit,
    onDeeplKeyChange: (String) -> Unit,
    onDeeplFormalityChange: (DeeplFormality) -> Unit,
    onCloudTimeoutChange: (Long) -> Unit,
    onTtsVoiceChange: (TtsVoicePreference) -> Unit,
) {
    // The tab index lives as long as the dialog stays composed. The state object itself is handed
    // to AudioSettingsDialogBody, so the body can read and change it. Reopening the dialog after
    // it left composition starts again at tab 0.
    val selectedTab = remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Einstellungen") },
        text = {
            AudioSettingsDialogBody(
                tabTitles = listOf("Übersetzung & Stimme", "Audio", "System"),
                selectedTab = selectedTab,
                translationMode = translationMode,
                cloudProvider = cloudProvider,
                isOnline = isOnline,
                hasCustomGeminiApiKey = hasCustomGeminiApiKey,
                geminiApiKey = geminiApiKey,
                deeplApiKey = deeplApiKey,
                deeplFormality = deeplFormality,
                cloudTimeoutMs = cloudTimeoutMs,
                ttsVoicePreference = ttsVoicePreference,
                onTranslationModeChanged = onTranslationModeChange,
                onCloudProviderChanged = onCloudProviderChange,
                onGeminiApiKeyChanged = onGeminiKeyChange,
                onClearCustomGeminiApiKey = onClearCustomGeminiApiKey,
                onDeeplApiKeyChanged = onDeeplKeyChange,
                onDeeplFormalityChanged = onDeeplFormalityChange,
                onCloudTimeoutMsChanged = onCloudTimeoutChange,
                onTtsVoicePreferenceChanged = onTtsVoiceChange,
                availableInputs = availableInputDevices,
                availableOutputs = availableOutputDevices,
                currentInputSelection = selectedInput,
                currentOutputSelection = selectedOutput,
                onInputSelectionChanged = onInputSelected,
                onOutputSelectionChanged = onOutputSelected,
                currentDbfs = currentDbfs,
                isSignalDetected = isSignalDetected,
                isMonitoringActive = isMonitoringActive,
                onStartSignalMonitoring = onMonitoringStart,
                onStopSignalMonitoring = onMonitoringStop,
                onCheckForUpdates = onCheckForUpdates,
            )()
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}

/**
 * The mode choice and the voice choice are always shown. The cloud section appears only in HYBRID
 * mode, and its fields depend on the chosen provider.
 */
@Composable
fun TranslationAndVoiceTab(
    translationMode: TranslationMode,
    cloudProvider: CloudTranslationProvider,
    isOnline: Boolean,
    hasCustomGeminiApiKey: Boolean,
    geminiApiKey: String,
    deeplApiKey: String,
    deeplFormality: DeeplFormality,
    cloudTimeoutMs: Long,
    ttsVoicePreference: TtsVoicePreference,
    onTranslationModeChanged: (TranslationMode) -> Unit,
    onCloudProviderChanged: (CloudTranslationProvider) -> Unit,
    onGeminiApiKeyChanged: (String) -> Unit,
    onClearCustomGeminiApiKey: () -> Unit,
    onDeeplApiKeyChanged: (String) -> Unit,
    onDeeplFormalityChanged: (DeeplFormality) -> Unit,
    onCloudTimeoutMsChanged: (Long) -> Unit,
    onTtsVoicePreferenceChanged: (TtsVoicePreference) -> Unit,
) {
    SectionTitle("Übersetzung")
    Choices(listOf(TranslationMode.OFFLINE_ONLY to "Nur offline", TranslationMode.HYBRID to "Hybrid"), translationMode, onTranslationModeChanged)
    // In OFFLINE_ONLY mode the provider, keys and timeout are hidden, but nothing here resets
    // them; their values stay as passed in.
    if (translationMode == TranslationMode.HYBRID) {
        Text(
            if (isOnline) "Online: die Cloud übersetzt, offline das Gerät." else "Offline: das Gerät übersetzt.",
            style = MaterialTheme.typography.bodySmall,
        )
        SectionTitle("Cloud-Anbieter")
        Choices(listOf(CloudTranslationProvider.GEMINI to "Gemini", CloudTranslationProvider.DEEPL to "DeepL"), cloudProvider, onCloudProviderChanged)
        // The when has no else branch and covers both providers, so a further provider value would
        // need its own branch here.
        when (cloudProvider) {
            CloudTranslationProvider.GEMINI -> {
                SavedField("Gemini API-Schlüssel", geminiApiKey, secret = true, onSave = onGeminiApiKeyChanged)
                // The remove button appears only when hasCustomGeminiApiKey is true; the key field
                // is shown either way.
                if (hasCustomGeminiApiKey) OutlinedButton(onClick = onClearCustomGeminiApiKey) { Text("Eigenen Schlüssel entfernen") }
            }
            CloudTranslationProvider.DEEPL -> {
                SavedField("DeepL API-Schlüssel", deeplApiKey, secret = true, onSave = onDeeplApiKeyChanged)
                SectionTitle("Förmlichkeit")
                Choices(
                    listOf(DeeplFormality.DEFAULT to "Standard", DeeplFormality.PREFER_LESS to "Du", DeeplFormality.PREFER_MORE to "Sie"),
                    deeplFormality,
                    onDeeplFormalityChanged,
                )
            }
        }
        // The timeout is handed on only if the trimmed text parses as a Long: " 4000 " saves 4000,
        // while "4s" or an empty field is dropped with no message. In that case the field keeps
        // the typed text, because value did not change. Any Long, including 0, is passed on as
        // typed.
        SavedField("Cloud-Zeitlimit (ms)", cloudTimeoutMs.toString(), secret = false) { text ->
            text.trim().toLongOrNull()?.let(onCloudTimeoutMsChanged)
        }
    }
    SectionTitle("Stimme")
    // The options come from TtsVoicePreference.entries, so every enum value appears in declaration
    // order, named by voiceLabel.
    Choices(TtsVoicePreference.entries.map { it to voiceLabel(it) }, ttsVoicePreference, onTtsVoicePreferenceChanged)
}

/**
 * Builds two radio lists, inputs then outputs, each headed by an "Automatisch" row, followed by
 * the signal check.
 */
@Composable
fun AudioHardwareTab(
    availableInputs: List<AudioDeviceDescriptor>,
    availableOutputs: List<AudioDeviceDescriptor>,
    currentInputSelection: AudioInputSelection,
    currentOutputSelection: AudioOutputSelection,
    onInputSelectionChanged: (AudioInputSelection) -> Unit,
    onOutputSelectionChanged: (AudioOutputSelection) -> Unit,
    currentDbfs: Float,
    isSignalDetected: Boolean,
    isMonitoringActive: Boolean,
    onStartSignalMonitoring: () -> Unit,
    onStopSignalMonitoring: () -> Unit,
) {
    SectionTitle("Eingang")
    // "Automatisch" sends a default-constructed AudioInputSelection; which mode that default
    // carries is set in that class, not here.
    DeviceOption("Automatisch", currentInputSelection.mode == AudioInputMode.AUTO) { onInputSelectionChanged(AudioInputSelection()) }
    availableInputs.forEach { device ->
        val selected = currentInputSelection.mode == AudioInputMode.SPECIFIC_DEVICE && currentInputSelection.selectedDeviceId == device.id
        DeviceOption("${device.name} (${device.categoryLabel})", selected) {
            // The new selection stores both the id and the name of the device as it was listed.
            onInputSelectionChanged(AudioInputSelection(AudioInputMode.SPECIFIC_DEVICE, device.id, device.name))
        }
    }
    SectionTitle("Ausgang")
    DeviceOption("Automatisch", currentOutputSelection.mode == AudioOutputMode.AUTO) { onOutputSelectionChanged(AudioOutputSelection()) }
    availableOutputs.forEach { device ->
        val selected = currentOutputSelection.mode == AudioOutputMode.SPECIFIC_DEVICE && currentOutputSelection.selectedDeviceId == device.id
        DeviceOption("${device.name} (${device.categoryLabel})", selected) {
            onOutputSelectionChanged(AudioOutputSelection(AudioOutputMode.SPECIFIC_DEVICE, device.id, device.name))
        }
    }
    SectionTitle("Signal")
    // The level and signal state are shown only while monitoring runs; otherwise only the start
    // button appears and currentDbfs is not displayed.
    if (isMonitoringActive) {
        // Maps dBFS linearly onto 0..1. For example, -100 dBFS or lower shows an empty bar and -40
        // shows 0.6. Values above 0 dBFS are clamped to a full bar.
        LinearProgressIndicator(progress = { ((currentDbfs + 100f) / 100f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        // %.0f rounds to whole numbers in the default locale, so -23.6 is shown as -24.
        Text("Pegel: ${"%.0f".format(currentDbfs)} dBFS", style = MaterialTheme.typography.bodySmall)
        Text(
            if (isSignalDetected) "Signal erkannt" else "Kein Signal",
            color = if (isSignalDetected) statusGreen else statusAmber,
            fontWeight = FontWeight.Bold,
        )
        OutlinedButton(onClick = onStopSignalMonitoring) { Text("Prüfung beenden") }
    } else {
        Button(onClick = onStartSignalMonitoring) { Text("Signal prüfen") }
    }
}

/**
 * Shows a read-only summary plus an update-check button; the provider name appears even in
 * offline-only mode.
 */
@Composable
fun SystemInfoTab(
    isOnline: Boolean,
    translationMode: TranslationMode,
    cloudProvider: CloudTranslationProvider,
    onCheckForUpdates: () -> Unit,
) {
    Text("Netzwerk: ${if (isOnline) "ONLINE" else "OFFLINE"}")
    Text("Modus: ${if (translationMode == TranslationMode.HYBRID) "Hybrid" else "Nur offline"}")
    // Any provider other than GEMINI is shown as DeepL.
    Text("Cloud-Anbieter: ${if (cloudProvider == CloudTranslationProvider.GEMINI) "Gemini" else "DeepL"}")
    Button(onClick = onCheckForUpdates) { Text("Nach Updates suchen") }
}

/** How a voice preference is named on the screen. */
internal fun voiceLabel(preference: TtsVoicePreference): String = when (preference) {
    // The when covers all three preferences with no else branch.
    TtsVoicePreference.SYSTEM_DEFAULT -> "Systemstimme"
    TtsVoicePreference.HIGH_QUALITY -> "Beste Qualität"
    TtsVoicePreference.LOW_LATENCY -> "Schnellste"
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, onSelected: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelected(value) }, label = { Text(label) })
        }
    }
}

/** A text setting that is handed on only when saved, so each key stroke is not stored. */
@Composable
private fun SavedField(label: String, value: String, secret: Boolean, onSave: (String) -> Unit) {
    // remember is keyed on value. When a different value arrives from outside, for example after a
    // save, unsaved typing is replaced. If the saved text comes back equal to the old value, the
    // typed text stays.
    var text by remember(value) { mutableStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.weight(1f),
        )
        // onSave receives the raw, untrimmed text; any parsing is left to the caller, as the
        // timeout field does.
        TextButton(onClick = { onSave(text) }) { Text("Speichern") }
    }
}

/**
 * selectable makes the whole row the click target. The RadioButton gets onClick = null so that it
 * takes no clicks of its own and the row handles them.
 */
@Composable
private fun DeviceOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
