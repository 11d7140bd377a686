/*
 * Enumerates the two selectable cloud translation providers, GEMINI and DEEPL.
 */
package com.alvodex.ojtranslator.core.translation

enum class CloudTranslationProvider {
    GEMINI,
    DEEPL,
}
