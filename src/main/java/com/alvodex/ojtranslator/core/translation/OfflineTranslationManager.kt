/*
 * Wraps ML Kit on-device translation behind TranslationEngine. Model checks and downloads go
 * through a RemoteModelManager, while prepareTranslator builds a Translator for one language pair,
 * waits for its model, and keeps it for translateText. The pair flows change only once a
 * translator is ready, and translateText fails until prepareTranslator has succeeded. release
 * drops the translator, so the next prepare builds a new one. All suspend work runs on the
 * injected dispatcher.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Offline translation engine using Google ML Kit.
 * Manages language packages, resolves remote models, and provides stateful translation execution.
 * All work runs on the given dispatcher (IO by default).
 */
class OfflineTranslationManager(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val modelManagerProvider: (() -> RemoteModelManager)? = null,
    private val translatorProvider: ((TranslatorOptions) -> Translator)? = null
) : TranslationEngine {

    private val tag = "OfflineTranslationManager"
    /**
     * Shared by prepareTranslator, translateText and release; while null, translateText returns an
     * IllegalStateException failure.
     */
    private var currentTranslator: Translator? = null

    /**
     * Starts as "en"/"de" before any translator exists, so prepareTranslator's reuse check also
     * requires currentTranslator to be non-null.
     */
    private val _currentSourceLang = MutableStateFlow("en")
    override val currentSourceLang: StateFlow<String> = _currentSourceLang.asStateFlow()

    private val _currentTargetLang = MutableStateFlow("de")
    override val currentTargetLang: StateFlow<String> = _currentTargetLang.asStateFlow()

    private fun getModelManager(): RemoteModelManager {
        // The provider is invoked on every call, and ML Kit's shared instance is used when none is
        // given.
        return modelManagerProvider?.invoke() ?: RemoteModelManager.getInstance()
    }

    /**
     * Queries ML Kit model registry to verify locally if a language pack is installed.
     */
    override suspend fun isModelDownloaded(languageCode: String): Boolean = withContext(dispatcher) {
        // Any exception from building the model or from the query is logged and reported as false
        // rather than thrown.
        return@withContext try {
            val model = TranslateRemoteModel.Builder(languageCode).build()
            getModelManager().isModelDownloaded(model).await()
        } catch (e: Exception) {
            Log.e(tag, "Model availability check failed for '$languageCode'", e)
            false
        }
    }

    /**
     * Downloads a language model package with default download conditions.
     */
    override suspend fun downloadModel(languageCode: String): Result<Unit> = withContext(dispatcher) {
        return@withContext try {
            val model = TranslateRemoteModel.Builder(languageCode).build()
            val conditions = DownloadConditions.Builder().build()
            
            // await suspends until the download task finishes, and a task failure is rethrown into
            // the catch below as Result.failure.
            getModelManager().download(model, conditions).await()
            Log.i(tag, "Language model package '$languageCode' downloaded successfully.")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(tag, "Failed to download language model '$languageCode'", e)
            Result.failure(e)
        }
    }

    /**
     * Prepares and fully downloads translator dependencies between source and target languages.
     */
    override suspend fun prepareTranslator(sourceLang: String, targetLang: String): Result<Unit> = withContext(dispatcher) {
        return@withContext try {
            // 1. Check if we already have a prepared translator for this language pair
            if (currentTranslator != null 
                && _currentSourceLang.value == sourceLang 
                && _currentTargetLang.value == targetLang) {
                // A second call with ("en", "de") returns here without touching ML Kit. The very
                // first such call still builds, since the translator is null.
                return@withContext Result.success(Unit)
            }

            // 2. Release any existing translator
            currentTranslator?.close()
            // Cleared before rebuilding, so if a later step throws, translateText fails instead of
            // using the closed instance.
            currentTranslator = null

            // 3. Construct translation options
            val options = TranslatorOptions.Builder()
                .setSourceLanguage(sourceLang)
                .setTargetLanguage(targetLang)
                .build()

            // 4. Set up the translator
            val newTranslator = translatorProvider?.invoke(options) ?: Translation.getClient(options)

            // 5. Trigger automatic download if required
            val conditions = DownloadConditions.Builder().build()
            // If this throws, the new translator is closed and nothing below runs, so the flows
            // keep the previous pair while currentTranslator stays null.
            try {
                newTranslator.downloadModelIfNeeded(conditions).await()
            } catch (e: Exception) {
                newTranslator.close()
                throw e
            }

            // 6. Store reference and states
            currentTranslator = newTranslator
            // Updated only after the model download succeeds, so observers never see a pair whose
            // model is still missing.
            _currentSourceLang.value = sourceLang
            _currentTargetLang.value = targetLang

            Log.i(tag, "Translator ready ($sourceLang -> $targetLang).")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(tag, "Failed to prepare translator ($sourceLang -> $targetLang)", e)
            Result.failure(e)
        }
    }

    /**
     * Translates input text locally on-device.
     */
    override suspend fun translateText(text: String): Result<String> = withContext(dispatcher) {
        // Read once into a local, so the null check and the translate call use the same instance.
        val translator = currentTranslator
            ?: return@withContext Result.failure(IllegalStateException("Translator not initialized"))

        // Blank input such as "   " returns "" without calling ML Kit. An uninitialized translator
        // still fails first.
        if (text.isBlank()) {
            return@withContext Result.success("")
        }

        return@withContext try {
            val translatedString = translator.translate(text).await()
            Result.success(translatedString)
        } catch (e: Exception) {
            Log.e(tag, "Translation failed for text: '$text'", e)
            Result.failure(e)
        }
    }

    /**
     * Closes and drops the current translator.
     */
    override fun release() {
        // The flows are left unchanged, but the null translator makes the next prepareTranslator
        // rebuild even for the same pair.
        currentTranslator?.close()
        currentTranslator = null
    }
}
