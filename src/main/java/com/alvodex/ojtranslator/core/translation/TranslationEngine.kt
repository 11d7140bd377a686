/*
 * Sets out what a translator must do: prepare a language pair, translate text, check and download
 * per-language models, and release its resources. The current source and target languages are
 * exposed as state flows that observers can follow.
 */
package com.alvodex.ojtranslator.core.translation

import kotlinx.coroutines.flow.StateFlow

interface TranslationEngine {
    val currentSourceLang: StateFlow<String>
    val currentTargetLang: StateFlow<String>

    suspend fun prepareTranslator(
        sourceLang: String,
        targetLang: String,
    ): Result<Unit>

    suspend fun translateText(text: String): Result<String>

    /** Returns translation with actual source (offline vs cloud) used. Defaults to offline. */
    suspend fun translateWithSource(text: String): Result<TranslationResult> {
        // The default times only the translateText call and labels every success as offline; a
        // failure passes through unchanged, because Result.map runs only on success.
        val startMs = System.currentTimeMillis()
        return translateText(text).map { translated ->
            TranslationResult(
                text = translated,
                source = TranslationSource.OFFLINE_MLKIT,
                latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(0L),
            )
        }
    }

    suspend fun isModelDownloaded(languageCode: String): Boolean

    suspend fun downloadModel(languageCode: String): Result<Unit>

    fun release()
}
