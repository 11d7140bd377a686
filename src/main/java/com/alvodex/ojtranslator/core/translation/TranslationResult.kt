/*
 * Carries translated text along with the backend that produced it and how long it took.
 */
package com.alvodex.ojtranslator.core.translation

data class TranslationResult(
    val text: String,
    val source: TranslationSource = TranslationSource.OFFLINE_MLKIT,
    val latencyMs: Long = 0L,
)
