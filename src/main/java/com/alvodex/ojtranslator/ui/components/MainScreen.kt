/*
 * Renders the main translator screen from a single TranslationUiState snapshot and sends every
 * user action out through the callback parameters; it never changes translation state itself. A
 * top bar shows an animated status mark, a network chip, an input-health chip, a diagnostics
 * button and an overflow menu, and the bottom bar holds the start, pause, resume and stop
 * controls. The body stacks a mode selector, a language selector, an optional error banner, a
 * collapsible diagnostics panel and the conversation feed in standard or tandem layout. Locally
 * remembered flags decide which menu, panel or dialog is showing. The clear dialog adds a
 * three-second countdown before its confirm button unlocks.
 */
package com.alvodex.ojtranslator.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.audio.AudioInputSelection
import com.alvodex.ojtranslator.core.audio.AudioOutputSelection
import com.alvodex.ojtranslator.core.language.AppLanguages
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.ui.theme.statusAmber
import com.alvodex.ojtranslator.ui.theme.statusGreen
import com.alvodex.ojtranslator.ui.theme.statusRed
import com.alvodex.ojtranslator.ui.theme.statusRedContainer
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Material3's TopAppBar is marked experimental, so the opt-in is required. Every callback after
 * modifier defaults to a no-op, so a caller that leaves one out gets a control that renders but
 * does nothing. All screen data comes from uiState; the function keeps only UI flags of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    uiState: TranslationUiState,
    onStartTranslation: () -> Unit,
    onStopTranslation: () -> Unit,
    onSourceLanguageSelected: (Locale) -> Unit,
    onTargetLanguageSelected: (Locale) -> Unit,
    modifier: Modifier = Modifier,
    onSwapLanguages: () -> Unit = {},
    onPauseListening: () -> Unit = {},
    onResumeListening: () -> Unit = {},
    onClearConversation: () -> Unit = {},
    onReplayUtterance: (UtteranceItem) -> Unit = {},
    onInputSelected: (AudioInputSelection) -> Unit = {},
    onOutputSelected: (AudioOutputSelection) -> Unit = {},
    onMonitoringStart: () -> Unit = {},
    onMonitoringStop: () -> Unit = {},
    onCheckForUpdates: () -> Unit = {},
    onTranslationModeChange: (TranslationMode) -> Unit = {},
    onCloudProviderChange: (CloudTranslationProvider) -> Unit = {},
    onGeminiKeyChange: (String) -> Unit = {},
    onTestConnection: () -> Unit = {},
    onDeeplKeyChange: (String) -> Unit = {},
    onDeeplFormalityChange: (DeeplFormality) -> Unit = {},
    onCloudTimeoutChange: (Long) -> Unit = {},
    onTtsVoiceChange: (TtsVoicePreference) -> Unit = {},
    onModeToggle: (Boolean) -> Unit = {},
    onTtsVoiceSelected: (TtsVoicePreference) -> Unit = {},
    onTtsVoicePreview: (TtsVoicePreference) -> Unit = {},
    onClearCustomGeminiApiKey: () -> Unit = {},
    onSpeakerAVoicePreferenceChange: (TtsVoicePreference) -> Unit = {},
    onSpeakerBVoicePreferenceChange: (TtsVoicePreference) -> Unit = {}
) {
    // These flags use remember rather than rememberSaveable, so an open menu, panel or dialog
    // closes again after a configuration change or when the screen leaves composition.
    var showMenu by remember { mutableStateOf(false) }
    var showClearConfirmDialog by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }
    var showAboutDialog by remember { mutableStateOf(false) }

    // The language list is built once for as long as this call stays in composition.
    val languages = remember { AppLanguages.asDropdownItems() }
    // Keyed on the remembered list, so the wrapping into AppDropdownItem also runs once and the
    // dropdowns get a stable list instance on each recomposition.
    val languageDropdownItems = remember(languages) {
        languages.map { (locale, label) -> AppDropdownItem(locale, label) }
    }

    // Captured here because the Wi-Fi chip's click lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current

    // Hardware label shown in the top bar
    val hardwareStatusText = when {
        // Branch order is the priority: an active stereo input wins even when a device name is
        // also reported. For example, stereo active with inputDeviceName "Headset" still shows the
        // stereo label.
        uiState.isStereoInputActive -> "DJI Mic (Stereo)"
        // A non-blank device name is shown exactly as reported. Because this branch takes a
        // nullable property, the label is typed as nullable, and the chip below reads it with safe
        // calls.
        !uiState.inputDeviceLabel.isNullOrBlank() -> uiState.inputDeviceLabel
        // This is reached only when there is no stereo input and no name. With the built-in
        // microphone mode it shows the phone-mic label; any other mode falls through to the
        // automatic label.
        uiState.inputSelection.mode == AudioInputMode.BUILTIN_MIC -> "Telefon-Mikrofon"
        else -> "Auto-Audio"
    }

    // Input health: green when a signal is detected, the input device is preferred or a named input device is present
    val inputHealthColor = when {
        // Any one of the three conditions is enough for green. Network state plays no part here;
        // the online chip has its own colours.
        uiState.isSignalDetected || uiState.inputDeviceLocked || !uiState.inputDeviceLabel.isNullOrBlank() -> statusGreen
        else -> statusAmber
    }

    // The Scaffold measures the top and bottom bars and passes the remaining insets as
    // paddingValues, which the body column applies so content does not slide under either bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    OneJourneyThrobber(
                        isActive      = uiState.isTranslating,
                        containerSize = 36,
                        hasCustomApiKey = uiState.hasCustomGeminiApiKey
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor    = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.primary
                ),
                actions = {
                    // 1. Connection status box, opens the Wi-Fi settings
                    Surface(
                        onClick = { 
                            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                            context.startActivity(intent)
                        },
                        shape = RoundedCornerShape(8.dp),
                        color = if (uiState.isOnline) statusGreen.copy(alpha = 0.15f) else statusAmber.copy(alpha = 0.15f),
                        modifier = Modifier.height(28.dp)
                    ) {
                        // The dot, the text and the tinted container all switch between green and
                        // amber on the same isOnline flag, so the chip is always a single colour.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 6.dp)) {
                            // An empty Surface with CircleShape is used purely as a 6 dp coloured
                            // dot.
                            Surface(
                                modifier = Modifier.size(6.dp),
                                shape = CircleShape,
                                color = if (uiState.isOnline) statusGreen else statusAmber
                            ) {}
                            Spacer(Modifier.width(3.dp))
                            // The monospace face keeps ONLINE and OFFLINE visually aligned inside
                            // the fixed 28 dp chip height.
                            Text(
                                text = if (uiState.isOnline) "ONLINE" else "OFFLINE",
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (uiState.isOnline) statusGreen else statusAmber,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    // 2. Small Input Status Box
                    Surface(
                        onClick = { showSettingsDialog = true },
                        shape = RoundedCornerShape(8.dp),
                        color = inputHealthColor.copy(alpha = 0.12f),
                        modifier = Modifier.height(28.dp)
                    ) {
                        // This shortens the hardware label so it fits the chip, and the first
                        // matching branch wins. The stereo label contains "Mic" and becomes "Mic".
                        // A device called "Bluetooth Mic" also becomes "Mic", because that check
                        // comes first. "Telefon-Mikrofon" has no "mic" substring, so it reaches
                        // the third branch and becomes "Mic-Internal". "Auto-Audio" becomes
                        // "Auto". Each `== true` turns a null result from the safe call into
                        // false.
                        val displayLabel = when {
                            hardwareStatusText?.contains("DJI", ignoreCase = true) == true || hardwareStatusText?.contains("Mic", ignoreCase = true) == true -> "Mic"
                            hardwareStatusText?.contains("Bluetooth", ignoreCase = true) == true || hardwareStatusText?.contains("AirPod", ignoreCase = true) == true -> "BT"
                            hardwareStatusText?.contains("Telefon", ignoreCase = true) == true || hardwareStatusText?.contains("Interner", ignoreCase = true) == true -> "Mic-Internal"
                            hardwareStatusText?.contains("Auto", ignoreCase = true) == true -> "Auto"
                            else -> "Input"
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 6.dp)) {
                            // The dot reuses inputHealthColor at full strength, while the chip
                            // background uses the same colour at 12 % alpha.
                            Surface(modifier = Modifier.size(6.dp).clip(CircleShape), color = inputHealthColor) {}
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = displayLabel,
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                                maxLines = 1
                            )
                        }
                    }
                    
                    // 3. Diagnostics toggle
                    IconButton(
                        onClick = { showDiagnostics = !showDiagnostics },
                        modifier = Modifier.padding(end = 2.dp)
                    ) {
                        // A tap opens the panel and the next one closes it. The primary tint marks
                        // the button while the panel is shown.
                        Icon(
                            imageVector = Icons.Default.Hub,
                            contentDescription = "Diagnostics & Pulse Hub",
                            tint = if (showDiagnostics) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    
                    // 4. Hamburger Menu (at the very far-right)
                    Box {
                        // Tapping toggles the flag, so a second tap closes the menu. The
                        // DropdownMenu below is anchored to this Box, so it opens beneath the
                        // icon.
                        IconButton(onClick = { showMenu = !showMenu }) {
                            Icon(
                                imageVector = Icons.Default.Menu,
                                contentDescription = "Menu",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        
                        // Menu with updates, diagnostics, about and clearing the conversation
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // Each menu item clears showMenu before acting, so the menu is gone
                            // when the action's UI, such as a dialog, appears.
                            DropdownMenuItem(
                                text = { Text("Nach Updates suchen") },
                                leadingIcon = { Icon(Icons.Default.SystemUpdate, contentDescription = null) },
                                onClick = {
                                    showMenu = false
                                    onCheckForUpdates()
                                }
                            )
                            // This has the same effect as the diagnostics icon in the top bar: it
                            // opens the inline panel rather than a dialog.
                            DropdownMenuItem(
                                text = { Text("Diagnose-Konsole") },
                                leadingIcon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
                                onClick = {
                                    showMenu = false
                                    showDiagnostics = true
                                }
                            )
                            // This only raises the local flag; the AboutDialog is composed further
                            // down once showAboutDialog is true.
                            DropdownMenuItem(
                                text = { Text("Über OJ TRANSLATOR") },
                                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                                onClick = {
                                    showMenu = false
                                    showAboutDialog = true
                                }
                            )
                            // Clearing never happens from the menu directly. The item opens the
                            // confirmation dialog, and onClearConversation is called only from
                            // that dialog's armed button.
                            DropdownMenuItem(
                                text = { 
                                    Text(
                                        "Konversation löschen", 
                                        color = MaterialTheme.colorScheme.error
                                    ) 
                                },
                                leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) },
                                onClick = {
                                    showMenu = false
                                    showClearConfirmDialog = true
                                }
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            Surface(
                modifier       = Modifier.fillMaxWidth(),
                shape          = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color          = MaterialTheme.colorScheme.surface,
                tonalElevation = 2.dp,
                shadowElevation = 6.dp
            ) {
                // The bottom bar gets only the session-control callbacks and the state; which
                // buttons appear for which state is decided inside MainBottomBarContent.
                MainBottomBarContent(
                    uiState               = uiState,
                    onStartTranslation    = onStartTranslation,
                    onResumeListening     = onResumeListening,
                    onPauseListening      = onPauseListening,
                    onStopTranslation     = onStopTranslation
                )
            }
        }
    ) { paddingValues ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 14.dp)
        ) {
            // Small fixed gaps separate the stacked controls inside the padded column.
            Spacer(Modifier.height(6.dp))

            // Row containing Centered Mode Selector
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The mode selector is disabled while a translation session runs, so the layout
                // mode cannot flip mid-session. Toggling passes the new Boolean straight to
                // onModeToggle.
                ModeSelectorPill(
                    isConversationalMode = uiState.isConversationalMode,
                    onModeSelected = onModeToggle,
                    enabled = !uiState.isTranslating
                )
            }

            // The language selector below follows the same rule and is locked while isTranslating
            // is true. Swapping and both selections are passed upward unchanged.
            Spacer(Modifier.height(6.dp))

            // ── Language Selector ─────────────────────────────────────────────
            LanguageSelectorPill(
                sourceLanguage = uiState.sourceLanguage,
                targetLanguage = uiState.targetLanguage,
                languages = languageDropdownItems,
                onSourceSelected = onSourceLanguageSelected,
                onTargetSelected = onTargetLanguageSelected,
                onSwap = onSwapLanguages,
                enabled = !uiState.isTranslating
            )

            // ── Error Banner ─────────────────────────────
            if (uiState.errorMessage != null) {
                // The banner and its leading spacer appear only when errorMessage is non-null, so
                // the layout shifts by the banner's height when an error arrives or clears.
                Spacer(Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = statusRedContainer,
                    border = BorderStroke(1.dp, statusRed.copy(alpha = 0.4f))
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                            tint = statusRed
                        )
                        Spacer(Modifier.width(10.dp))
                        // The `!!` relies on the enclosing null check. errorMessage is a property
                        // read from another class, so Kotlin will not smart-cast it here.
                        Text(
                            text = uiState.errorMessage!!,
                            style = MaterialTheme.typography.bodySmall,
                            color = statusRed,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }

            // AnimatedVisibility runs an enter or exit animation instead of popping the panel in
            // or out. The spacer is inside the animated block, so the gap collapses along with the
            // panel.
            AnimatedVisibility(visible = showDiagnostics) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(14.dp))
                    // The panel receives two read-only sources: the live capture diagnostics and
                    // the last utterance's latencies.
                    ContextualDiagnosticsTabs(
                        captureDiagnostics = uiState.captureDiagnostics,
                        latencyDiagnostics = uiState.latencyDiagnostics
                    )
                }
            }

            // The gap stays the same whether the diagnostics panel is shown or not.
            Spacer(Modifier.height(8.dp))

            // ── Conversation Feed (Standard or Tandem Layout based on Semantic Mode Selector) ──
            if (uiState.isConversationalMode) {
                // Tandem layout reads the whole uiState; the standard feed below gets only history
                // and the in-progress entry. In both cases weight(1f) gives the feed all the
                // height left in the column.
                TandemConversationView(
                    uiState = uiState,
                    onReplayAudio = onReplayUtterance,
                    modifier = Modifier.weight(1f),
                    onSpeakerAVoiceChange = onSpeakerAVoicePreferenceChange,
                    onSpeakerBVoiceChange = onSpeakerBVoicePreferenceChange
                )
            } else {
                // activeInterim is passed separately from the finished history so the feed can
                // show the partial utterance after the completed ones. The 12 dp bottom padding
                // keeps the last entry clear of the bottom bar's rounded edge.
                ConversationFeed(
                    history = uiState.conversationHistory,
                    activeInterim = uiState.interimUtterance,
                    onReplayUtterance = onReplayUtterance,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 12.dp)
                )
            }
        }
    }

    // ── Clear Confirmation Dialog ──────────────────────────────────────────────
    if (showClearConfirmDialog) {
        // The dialog is composed only while showClearConfirmDialog is true. Dismissing it by
        // tapping outside, using back or pressing cancel lowers the flag without clearing
        // anything.
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog = false },
            title = { Text("Verlauf löschen?") },
            text = { Text("Möchtest du die gesamte Konversation unwiderruflich aus der Ansicht entfernen?") },
            confirmButton = {
                var countdown by remember { mutableIntStateOf(3) }
                var isArmed by remember { mutableStateOf(false) }

                LaunchedEffect(showClearConfirmDialog) {
                    // countdown and isArmed live inside the dialog's composition, so they are
                    // recreated each time the dialog opens. The effect is keyed on the flag and
                    // restarts the three-second wait on every opening.
                    if (showClearConfirmDialog) {
                        // Both values are reset explicitly before counting, so the button always
                        // starts locked at 3.
                        countdown = 3
                        isArmed = false
                        // With one-second steps the count goes 3, 2, 1, 0, and the button reads
                        // "Löschen (3)", "(2)", "(1)" and then "Löschen" after about three
                        // seconds.
                        while (countdown > 0) {
                            // If the dialog closes during the wait, the effect's coroutine is
                            // cancelled with its composition, so no late arming reaches a later
                            // dialog.
                            delay(1000)
                            countdown--
                        }
                        // Arming happens only after the loop ends, which enables the button and
                        // switches its label to the bold form.
                        isArmed = true
                    }
                }

                Button(
                    onClick = {
                        if (isArmed) {
                            // The isArmed check repeats the enabled guard inside the handler, so
                            // the clear runs only after the countdown has finished.
                            onClearConversation()
                            // The dialog closes right after the clear request, which also cancels
                            // and discards the countdown state.
                            showClearConfirmDialog = false
                        }
                    },
                    enabled = isArmed,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = Color.White,
                        disabledContainerColor = MaterialTheme.colorScheme.error.copy(alpha = 0.4f),
                        disabledContentColor = Color.White.copy(alpha = 0.8f)
                    )
                ) {
                    // The remaining seconds are shown in the label, so the user can see why the
                    // button is still disabled.
                    Text(
                        text = if (isArmed) "Löschen" else "Löschen ($countdown)",
                        fontWeight = if (isArmed) FontWeight.ExtraBold else FontWeight.Normal
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog = false }) { Text("Abbrechen") }
            }
        )
    }

    // ── Settings Dialog ───────────────────────
    if (showSettingsDialog) {
        // This dialog opens only from the input-health chip. It receives the current audio, cloud
        // translation, key, timeout and voice settings, and every change goes upward through
        // callbacks. Only onDismiss changes local state, by lowering showSettingsDialog.
        AudioSettingsDialog(
            availableInputDevices = uiState.availableInputDevices,
            availableOutputDevices = uiState.availableOutputDevices,
            selectedInput = uiState.inputSelection,
            selectedOutput = uiState.outputSelection,
            onInputSelected = onInputSelected,
            onOutputSelected = onOutputSelected,
            onDismiss = { showSettingsDialog = false },
            currentDbfs = uiState.audioLevelDbfs,
            isSignalDetected = uiState.isSignalDetected,
            isMonitoringActive = uiState.isMonitoring,
            onMonitoringStart = onMonitoringStart,
            onMonitoringStop = onMonitoringStop,
            onCheckForUpdates = onCheckForUpdates,
            translationMode = uiState.translationMode,
            cloudProvider = uiState.cloudProvider,
            isOnline = uiState.isOnline,
            hasCustomGeminiApiKey = uiState.hasCustomGeminiApiKey,
            geminiApiKey = uiState.customGeminiApiKey,
            onClearCustomGeminiApiKey = onClearCustomGeminiApiKey,
            deeplApiKey = uiState.deeplApiKey,
            deeplFormality = uiState.deeplFormality,
            cloudTimeoutMs = uiState.cloudTimeoutMs,
            ttsVoicePreference = uiState.ttsVoicePreference,
            onTranslationModeChange = onTranslationModeChange,
            onCloudProviderChange = onCloudProviderChange,
            onGeminiKeyChange = onGeminiKeyChange,
            onTestConnection = onTestConnection,
            onDeeplKeyChange = onDeeplKeyChange,
            onDeeplFormalityChange = onDeeplFormalityChange,
            onCloudTimeoutChange = onCloudTimeoutChange,
            onTtsVoiceChange = onTtsVoiceChange
        )
    }

    // ── About Dialog ───────────────────────────────────────────
    if (showAboutDialog) {
        // The About dialog can also trigger an update check, and it forwards the same
        // onCheckForUpdates callback as the menu item.
        AboutDialog(
            onDismiss = { showAboutDialog = false },
            onCheckForUpdates = onCheckForUpdates
        )
    }
}
