/*
 * Reads and writes translation settings through a TranslationStorage. Stored enum names are turned
 * back into enums, falling back to a fixed default when a value is missing or matches no constant.
 * API keys are trimmed, and blank ones count as absent. The Gemini key may also come from a
 * build-time value supplied by the constructor's provider lambda. Cloud timeouts are kept per
 * provider, and DeepL also writes and reads a shared cloud_timeout_ms key. fromContext wires the
 * class to a private SharedPreferences file.
 */
package com.alvodex.ojtranslator.core.translation

import android.content.Context
import com.alvodex.ojtranslator.BuildConfig
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference

/**
 * Persists user choices for offline/hybrid translation and cloud credentials.
 */
class TranslationPreferences(
    private val storage: TranslationStorage,
    private val defaultGeminiApiKeyProvider: () -> String? = {
        runCatching { BuildConfig.GEMINI_API_KEY.trim().takeIf { it.isNotBlank() } }.getOrNull()
    },
) {
    // valueOf throws IllegalArgumentException for any name that matches no constant, so an
    // unrecognised stored string reads as HYBRID instead of crashing; the same pattern guards the
    // provider, formality and voice loaders.
    fun loadTranslationMode(): TranslationMode {
        val raw = storage.getString(KEY_MODE, TranslationMode.HYBRID.name)
        return try {
            TranslationMode.valueOf(raw ?: TranslationMode.HYBRID.name)
        } catch (_: Exception) {
            TranslationMode.HYBRID
        }
    }

    fun saveTranslationMode(mode: TranslationMode) {
        storage.putString(KEY_MODE, mode.name)
    }

    fun loadCloudProvider(): CloudTranslationProvider {
        val raw = storage.getString(KEY_CLOUD_PROVIDER, CloudTranslationProvider.GEMINI.name)
        return try {
            CloudTranslationProvider.valueOf(raw ?: CloudTranslationProvider.GEMINI.name)
        } catch (_: Exception) {
            CloudTranslationProvider.GEMINI
        }
    }

    fun saveCloudProvider(provider: CloudTranslationProvider) {
        storage.putString(KEY_CLOUD_PROVIDER, provider.name)
    }

    /**
     * Returns only an advanced user override saved in the app. This ignores
     * the default key provider.
     */
    fun loadCustomGeminiApiKey(): String? = storage.getString(KEY_GEMINI_KEY, null)?.trim()?.takeIf { it.isNotBlank() }

    fun hasCustomGeminiApiKey(): Boolean = !loadCustomGeminiApiKey().isNullOrBlank()

    /** Returns advanced override first, then the default provider's key, otherwise null. */
    fun loadGeminiApiKey(): String? =
        loadCustomGeminiApiKey()
            ?: defaultGeminiApiKeyProvider()?.trim()?.takeIf { it.isNotBlank() }

    // A blank or null key is stored as null, which clears the override so that loadGeminiApiKey
    // falls back to the default provider.
    fun saveGeminiApiKey(key: String?) {
        storage.putString(KEY_GEMINI_KEY, key?.trim()?.takeIf { it.isNotBlank() })
    }

    fun clearCustomGeminiApiKey() {
        saveGeminiApiKey(null)
    }

    fun loadDeeplApiKey(): String? = storage.getString(KEY_DEEPL_KEY, null)?.trim()?.takeIf { it.isNotBlank() }

    fun saveDeeplApiKey(key: String?) {
        // Unlike the Gemini setter, this stores a blank key as an empty string rather than null;
        // loadDeeplApiKey still reports it as null.
        storage.putString(KEY_DEEPL_KEY, key?.trim())
    }

    fun loadFormality(): DeeplFormality {
        val raw = storage.getString(KEY_FORMALITY, DeeplFormality.PREFER_LESS.name)
        return try {
            DeeplFormality.valueOf(raw ?: DeeplFormality.PREFER_LESS.name)
        } catch (_: Exception) {
            DeeplFormality.PREFER_LESS
        }
    }

    fun saveFormality(formality: DeeplFormality) {
        storage.putString(KEY_FORMALITY, formality.name)
    }

    // The default argument reads the saved provider at call time. A stored value of zero or less
    // falls back to the provider default. DeepL checks its own key first, then the shared key,
    // then 800 ms; for example, with only cloud_timeout_ms = 1200 stored, DeepL reads 1200, and
    // with -5 stored it reads 800.
    fun loadCloudTimeoutMs(provider: CloudTranslationProvider = loadCloudProvider()): Long =
        when (provider) {
            CloudTranslationProvider.GEMINI -> storage.getLong(KEY_GEMINI_TIMEOUT_MS, DEFAULT_GEMINI_TIMEOUT_MS).takeIf { it > 0L }
                ?: DEFAULT_GEMINI_TIMEOUT_MS
            CloudTranslationProvider.DEEPL -> {
                val fallback = storage.getLong(KEY_TIMEOUT_MS, DEFAULT_DEEPL_TIMEOUT_MS)
                storage.getLong(KEY_DEEPL_TIMEOUT_MS, fallback).takeIf { it > 0L } ?: DEFAULT_DEEPL_TIMEOUT_MS
            }
        }

    // Values are clamped before they are stored: Gemini to at least 500 ms and DeepL to at least
    // 100 ms. Saving 50 for DeepL stores 100 under both the DeepL key and the shared key.
    fun saveCloudTimeoutMs(timeoutMs: Long, provider: CloudTranslationProvider = loadCloudProvider()) {
        when (provider) {
            CloudTranslationProvider.GEMINI -> storage.putLong(KEY_GEMINI_TIMEOUT_MS, timeoutMs.coerceAtLeast(500L))
            CloudTranslationProvider.DEEPL -> {
                val value = timeoutMs.coerceAtLeast(100L)
                storage.putLong(KEY_DEEPL_TIMEOUT_MS, value)
                storage.putLong(KEY_TIMEOUT_MS, value)
            }
        }
    }

    fun loadTtsVoicePreference(): TtsVoicePreference {
        val raw = storage.getString(KEY_TTS_VOICE, TtsVoicePreference.SYSTEM_DEFAULT.name)
        return try {
            TtsVoicePreference.valueOf(raw ?: TtsVoicePreference.SYSTEM_DEFAULT.name)
        } catch (_: Exception) {
            TtsVoicePreference.SYSTEM_DEFAULT
        }
    }

    fun saveTtsVoicePreference(preference: TtsVoicePreference) {
        storage.putString(KEY_TTS_VOICE, preference.name)
    }

    companion object {
        private const val PREFS_NAME = "ojt_translation_prefs"
        private const val KEY_MODE = "translation_mode"
        private const val KEY_CLOUD_PROVIDER = "cloud_translation_provider"
        private const val KEY_DEEPL_KEY = "deepl_api_key"
        private const val KEY_GEMINI_KEY = "gemini_api_key"
        private const val KEY_TIMEOUT_MS = "cloud_timeout_ms"
        private const val KEY_DEEPL_TIMEOUT_MS = "deepl_timeout_ms"
        private const val KEY_GEMINI_TIMEOUT_MS = "gemini_timeout_ms"
        private const val KEY_FORMALITY = "deepl_formality"
        private const val KEY_TTS_VOICE = "tts_voice_preference"

        const val DEFAULT_GEMINI_TIMEOUT_MS = 4000L
        const val DEFAULT_TIMEOUT_MS = 4000L
        const val DEFAULT_DEEPL_TIMEOUT_MS = 800L

        /**
         * Each call builds a new wrapper, but within a process getSharedPreferences returns one
         * instance per file name, so all wrappers see the same values.
         */
        fun fromContext(context: Context): TranslationPreferences =
            TranslationPreferences(
                SharedPreferencesTranslationStorage(
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                ),
            )
    }
}
