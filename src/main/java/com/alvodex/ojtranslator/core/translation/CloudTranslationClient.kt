/*
 * Declares a provider-neutral suspend translation call that yields text or a failure, with
 * formality defaulting to DEFAULT.
 */
package com.alvodex.ojtranslator.core.translation

/**
 * Provider-agnostische Abstraktion fuer Cloud-Uebersetzung.
 */
interface CloudTranslationClient {
    suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality = DeeplFormality.DEFAULT,
    ): Result<String>
}
