/*
 * Lists the two strategies a user can choose for translating.
 */
package com.alvodex.ojtranslator.core.translation

/** Translation strategy. */
enum class TranslationMode {
    OFFLINE_ONLY,
    HYBRID,
}
