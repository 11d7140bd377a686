/*
 * Builds the whole translation stack once in onCreate and hands it to the Compose UI. Audio,
 * speech recognition, speech output, preferences and network monitoring feed a hybrid translation
 * engine. A conversational orchestrator wraps that engine, the main pipeline orchestrator wraps
 * the conversational one, and the view model drives the main orchestrator. Every layer shares the
 * same preference store and network monitor instances, so settings and connectivity are seen the
 * same way everywhere. Update checks run at start and again on resume, limited by a timestamp, and
 * onDestroy releases the components.
 */
package com.alvodex.ojtranslator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.network.DefaultNetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.orchestrator.ConversationalPipelineOrchestrator
import com.alvodex.ojtranslator.core.orchestrator.TranslationPipelineOrchestrator
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.ojtranslator.core.stt.DualLanguageSttManager
import com.alvodex.ojtranslator.core.stt.OfflineSttEngine
import com.alvodex.ojtranslator.core.translation.ConversationalTranslationRouter
import com.alvodex.ojtranslator.core.translation.DefaultDeepLTranslationClient
import com.alvodex.ojtranslator.core.translation.DefaultGeminiTranslationClient
import com.alvodex.ojtranslator.core.translation.HybridTranslationManager
import com.alvodex.ojtranslator.core.translation.OfflineTranslationManager
import com.alvodex.ojtranslator.core.translation.TranslationEngine
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsManager
import com.alvodex.ojtranslator.core.update.UpdateManager
import com.alvodex.ojtranslator.ui.theme.OjTranslatorTheme
import com.alvodex.ojtranslator.ui.viewmodel.TranslationViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var audioHardwareManager: AudioHardwareManager
    private lateinit var orchestrator: TranslationPipelineOrchestrator
    internal lateinit var viewModel: TranslationViewModel
    private lateinit var sttEngine: OfflineSttEngine
    private lateinit var translationEngine: TranslationEngine
    private lateinit var ttsEngine: TtsManager
    private lateinit var translationPreferences: TranslationPreferences
    private lateinit var networkMonitor: DefaultNetworkConnectivityMonitor
    /**
     * Internal so the checkForUpdates and downloadUpdate extension functions in this package can
     * use the same manager.
     */
    internal val updateManager = UpdateManager()
    /**
     * Zero means no check has been recorded, so the first onResume after launch always passes the
     * five-minute test and checks again, even though onCreate already launched a check.
     */
    private var lastUpdateCheckTimestamp = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Initialisiere alle Hardware-Manager und Engines
        audioHardwareManager = AudioHardwareManager(applicationContext)
        sttEngine = OfflineSttEngine(applicationContext.assets)
        ttsEngine = TtsManager(applicationContext)
        translationPreferences = TranslationPreferences.fromContext(applicationContext)
        networkMonitor = DefaultNetworkConnectivityMonitor(applicationContext)
        // Monitoring starts before any client or engine is built and is stopped only in onDestroy.
        networkMonitor.startMonitoring()
        // The key is read from preferences whenever the client calls the provider, not once here,
        // so a key changed in the settings is picked up without rebuilding the client.
        val deeplClient = DefaultDeepLTranslationClient(
            apiKeyProvider = { translationPreferences.loadDeeplApiKey() }
        )
        // A null or blank stored key falls through to the built-in one, and if that is blank too
        // the provider returns null.
        val geminiClient = DefaultGeminiTranslationClient(
            apiKeyProvider = {
                // Eigener Schlüssel aus den Einstellungen, sonst der eingebaute
                translationPreferences.loadGeminiApiKey().takeUnless { it.isNullOrBlank() }
                    ?: BuildConfig.GEMINI_API_KEY.takeUnless { it.isBlank() }
            }
        )
        // The same Gemini and DeepL clients, network monitor and preferences are passed again to a
        // second HybridTranslationManager below, which serves as the router's reverse engine with
        // its own OfflineTranslationManager.
        translationEngine = HybridTranslationManager(
            offlineEngine = OfflineTranslationManager(),
            geminiClient = geminiClient,
            deeplClient = deeplClient,
            networkMonitor = networkMonitor,
            preferences = translationPreferences
        )

        // 2. Erstelle die verschachtelte Gesprächs-Hierarchie
        val conversationalOrchestrator = ConversationalPipelineOrchestrator(
            audioHardwareManager = audioHardwareManager,
            dualSttManager = DualLanguageSttManager(
                engineA = sttEngine,
                engineB = OfflineSttEngine(applicationContext.assets)
            ),
            translationRouter = ConversationalTranslationRouter(
                forwardEngine = translationEngine,
                reverseEngine = HybridTranslationManager(
                    offlineEngine = OfflineTranslationManager(),
                    geminiClient = geminiClient,
                    deeplClient = deeplClient,
                    networkMonitor = networkMonitor,
                    preferences = translationPreferences
                )
            ),
            ttsEngine = ttsEngine,
            scope = lifecycleScope,
            networkMonitor = networkMonitor,
            translationPreferences = translationPreferences
        )

        // 3. Initialisiere den TranslationPipelineOrchestrator und verbinde ihn mit dem ConversationalPipelineOrchestrator
        orchestrator = TranslationPipelineOrchestrator(
            audioHardwareManager = audioHardwareManager,
            sttEngine = sttEngine,
            translationEngine = translationEngine,
            ttsEngine = ttsEngine,
            scope = lifecycleScope,
            translationPreferences = translationPreferences,
            networkMonitor = networkMonitor,
            conversationalOrchestrator = conversationalOrchestrator
        )

        // 4. Verbinde das ViewModel mit dem Orchestrator
        viewModel = TranslationViewModel(orchestrator)

        // This first check is not forced and has no message callback, and it runs in
        // lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            updateManager.check(currentVersionCode = 14)
        }

        // 5. Setze den Composable Screen als Inhalt der Activity
        setContent {
            OjTranslatorTheme {
                MainActivityContent(this).Content()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // The interval is 5 * 60 * 1000 = 300000 ms. A resume at 400000 after a check at 0 passes,
        // while a resume at 200000 after one at 100000 is skipped. The timestamp is set before
        // launching, so a slow or failing check still blocks retries for five minutes.
        if (now - lastUpdateCheckTimestamp > 5 * 60 * 1000L) {
            lastUpdateCheckTimestamp = now
            lifecycleScope.launch {
                updateManager.check(currentVersionCode = 14)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Gib alle Hardware- und KI-Ressourcen frei
        TranslationForegroundService.stop(applicationContext)
        audioHardwareManager.teardown()
        // Also frees the conversational side's second speech engine and translation manager.
        orchestrator.release()
        sttEngine.release()
        translationEngine.release()
        ttsEngine.shutdown()
        // Ends the monitoring started in onCreate.
        networkMonitor.stopMonitoring()
    }
}
