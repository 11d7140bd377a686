/*
 * Routes each translation either to a local engine or to one of two cloud clients, and falls back
 * to the local engine whenever the cloud path is skipped or fails. Model checks, downloads,
 * translator preparation and release always go to the local engine, and its language state is also
 * what the cloud call sends. translateWithSource checks, in order, blank text, mode, connectivity
 * and API key, then makes a time-limited cloud call.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class HybridTranslationManager(
    private val offlineEngine: TranslationEngine,
    private val geminiClient: CloudTranslationClient,
    private val deeplClient: CloudTranslationClient,
    private val networkMonitor: NetworkConnectivityMonitor,
    private val preferences: TranslationPreferences,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TranslationEngine {

    // Uses the same cloud client for both providers
    constructor(
        offlineEngine: TranslationEngine,
        cloudClient: CloudTranslationClient,
        networkMonitor: NetworkConnectivityMonitor,
        preferences: TranslationPreferences,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ) : this(offlineEngine, cloudClient, cloudClient, networkMonitor, preferences, dispatcher)

    companion object {
        private const val TAG = "HybridTranslation"
    }

    /**
     * Language pairs are set only through prepareTranslator on the local engine, so the cloud
     * request uses whatever pair was last prepared there, or null if none was.
     */
    override val currentSourceLang: StateFlow<String>
        get() = offlineEngine.currentSourceLang
    override val currentTargetLang: StateFlow<String>
        get() = offlineEngine.currentTargetLang

    override suspend fun isModelDownloaded(languageCode: String): Boolean {
        // Hybrid readiness is backed by local ML Kit models.
        return offlineEngine.isModelDownloaded(languageCode)
    }

    override suspend fun downloadModel(languageCode: String): Result<Unit> {
        // Only downloads the offline fallback model.
        return offlineEngine.downloadModel(languageCode)
    }

    override suspend fun prepareTranslator(sourceLang: String, targetLang: String): Result<Unit> {
        // Only prepares the offline ML Kit fallback translator.
        return offlineEngine.prepareTranslator(sourceLang, targetLang)
    }

    override suspend fun translateText(text: String): Result<String> =
        translateWithSource(text).map { it.text }

    override suspend fun translateWithSource(text: String): Result<TranslationResult> = withContext(dispatcher) {
        // Blank input returns an empty result tagged NONE with zero latency, without reading
        // preferences or touching any engine.
        if (text.isBlank()) return@withContext Result.success(TranslationResult("", TranslationSource.NONE, 0L))

        val mode = preferences.loadTranslationMode()
        if (mode == TranslationMode.OFFLINE_ONLY) {
            Log.d(TAG, "Translation mode is OFFLINE_ONLY. Using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        // Use the local engine while the device is offline.
        val online = networkMonitor.isOnline.value
        // Reads the monitor's current value once; a connection lost after this check shows up
        // later as a cloud failure or timeout instead.
        if (!online) {
            Log.d(TAG, "Device is currently offline. Seamlessly using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        val provider = preferences.loadCloudProvider()
        // The provider picks the client, its API key and the source tag reported on success, so
        // all three always match.
        val (activeClient, apiKey, activeSource) = when (provider) {
            CloudTranslationProvider.GEMINI -> {
                Triple(geminiClient, preferences.loadGeminiApiKey(), TranslationSource.CLOUD_GEMINI)
            }

            CloudTranslationProvider.DEEPL -> {
                Triple(deeplClient, preferences.loadDeeplApiKey(), TranslationSource.CLOUD_DEEPL)
            }
        }

        // Covers both a missing key (null) and an empty or whitespace-only one.
        if (apiKey.isNullOrBlank()) {
            Log.d(TAG, "$provider API key not configured. Using local ML Kit engine.")
            return@withContext offlineEngine.translateWithSource(text)
        }

        // Call Cloud Translation with the configured timeout
        val timeoutMs = preferences.loadCloudTimeoutMs(provider)
        val formality = preferences.loadFormality()
        val startTime = System.currentTimeMillis()

        val cloudResult = try {
            // withTimeoutOrNull yields null when the limit passes, and the catch also turns a
            // thrown exception into null. A returned failure Result stays non-null and is handled
            // separately below.
            withTimeoutOrNull(timeoutMs) {
                activeClient.translate(
                    text = text,
                    sourceLang = currentSourceLang.value,
                    targetLang = currentTargetLang.value,
                    formality = formality,
                )
            }
        } catch (exception: Exception) {
            Log.w(TAG, "Cloud request exception: ${exception.message}")
            null
        }

        if (cloudResult != null && cloudResult.isSuccess) {
            // Clamped so a wall-clock change during the call cannot report negative latency.
            val elapsed = (System.currentTimeMillis() - startTime).coerceAtLeast(0L)
            Log.i(TAG, "$provider cloud translation succeeded in ${elapsed}ms")
            return@withContext Result.success(
                TranslationResult(
                    text = cloudResult.getOrThrow(),
                    source = activeSource,
                    latencyMs = elapsed,
                ),
            )
        }

        // A null result gets the timeout message with the configured limit, e.g. 3000ms; a failed
        // Result gets its exception message.
        val errorReason = if (cloudResult == null) {
            "Cloud-Zeitlimit überschritten (${timeoutMs}ms)"
        } else {
            "Cloud-Fehler (${cloudResult.exceptionOrNull()?.message})"
        }

        // Cloud failed or timed out: fall back to local ML Kit
        Log.w(TAG, "$errorReason. Nahtloser Fallback auf lokales ML Kit Modell.")
        // The fallback result keeps the local engine's own source tag and latency, so callers can
        // tell it was not served by the cloud.
        return@withContext offlineEngine.translateWithSource(text)
    }

    /**
     * Only the local engine is released; the cloud clients are left untouched.
     */
    override fun release() {
        offlineEngine.release()
    }
}
