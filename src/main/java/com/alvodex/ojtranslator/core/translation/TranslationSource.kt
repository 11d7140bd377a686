/*
 * Names the backends that can produce a translation, plus NONE.
 */
package com.alvodex.ojtranslator.core.translation

enum class TranslationSource { OFFLINE_MLKIT, CLOUD_GEMINI, CLOUD_DEEPL, NONE }
