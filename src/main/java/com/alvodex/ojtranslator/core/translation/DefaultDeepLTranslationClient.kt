/*
 * Translates one string through the DeepL REST API and returns the outcome as a Result instead of
 * throwing. translate checks the key and the text, picks the endpoint, normalizes both language
 * codes and builds a JSON body. It hands that body to the injected poster or to executePost, then
 * reads the first entry of the "translations" array. executePost opens a new HttpURLConnection per
 * call and turns any non-2xx status into an exception, which translate catches and returns as a
 * failure. The key is fetched from the provider on every request, so a changed key applies to the
 * next call.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * DeepL REST client — one POST per translation via [HttpURLConnection] (or an injected
 * [httpPoster]), run on [Dispatchers.IO].
 *
 * Free vs. Pro endpoint is selected automatically from the key's `:fx` suffix.
 *
 * Never logs the API key or the text being translated; on failure only the error message is logged.
 */
class DefaultDeepLTranslationClient(
    private val apiKeyProvider: () -> String?,
    /** POSTs [body] to [url] with [headers]; returns the HTTP response body as a string. */
    private val httpPoster: (suspend (String, Map<String, String>, String) -> String)? = null
) : CloudTranslationClient {

    override suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality
    ): Result<String> = withContext(Dispatchers.IO) {
        // Trimmed so that whitespace around a pasted key neither breaks the Authorization header
        // nor hides the ":fx" suffix checked below.
        val apiKey = apiKeyProvider()?.trim()
        if (apiKey.isNullOrBlank()) {
            return@withContext Result.failure(IllegalStateException("DeepL API-Schlüssel ist nicht konfiguriert."))
        }
        // Blank text returns an empty success without a network call, but the key check runs
        // first, so a missing key fails even for blank text.
        if (text.isBlank()) {
            return@withContext Result.success("")
        }

        // The check ignores case, so "abc:FX" also selects the free endpoint, and every other key
        // selects the pro endpoint.
        val endpoint = if (apiKey.endsWith(":fx", ignoreCase = true)) FREE_ENDPOINT else PRO_ENDPOINT
        val normalizedSource = normalizeLanguageCode(sourceLang)
        val normalizedTarget = normalizeLanguageCode(targetLang)

        try {
            val json = JSONObject().apply {
                put("text", JSONArray().put(text))
                put("target_lang", normalizedTarget)
                // An empty source code is left out of the body, so the service detects the source
                // language itself.
                if (normalizedSource.isNotBlank()) put("source_lang", normalizedSource)
                // Formell/Informell-Steuerung nur für Deutsch-Ziele und nur, wenn nicht DEFAULT gewählt ist.
                if (normalizedTarget.startsWith("DE") && formality != DeeplFormality.DEFAULT) {
                    // Every value other than DEFAULT and PREFER_LESS maps to "prefer_more".
                    val formalityValue = if (formality == DeeplFormality.PREFER_LESS) "prefer_less" else "prefer_more"
                    put("formality", formalityValue)
                }
            }.toString()

            val headers = mapOf(
                "Authorization" to "DeepL-Auth-Key $apiKey",
                "Content-Type" to "application/json",
                "User-Agent" to "OJ_Translator/Android"
            )
            // An injected poster fully replaces executePost, so tests can return a fixed response
            // body without network access.
            val response = httpPoster?.invoke(endpoint, headers, json) ?: executePost(endpoint, headers, json)
            val translations = JSONObject(response).optJSONArray("translations")
            if (translations != null && translations.length() > 0) {
                val translated = translations.getJSONObject(0).getString("text")
                // Only the first translation is used, and ß is replaced, so "Straße" becomes
                // "Strasse"; malformed JSON or a missing "text" field throws and becomes a failure
                // below.
                Result.success(translated.replace("ß", "ss"))
            } else {
                Result.failure(IllegalStateException("Unerwartete DeepL-Antwort: Keine Übersetzungen gefunden."))
            }
        } catch (error: Exception) {
            Log.w(TAG, "DeepL translation request failed: ${error.message}")
            Result.failure(error)
        }
    }

    /**
     * Collapses regional variants to the base code, so " en-us " becomes "EN" and "de-CH" becomes
     * "DE"; other codes are only trimmed and upper-cased, so "pt-br" stays "PT-BR".
     */
    private fun normalizeLanguageCode(code: String): String {
        val upper = code.trim().uppercase(Locale.ROOT)
        return when {
            upper.startsWith("EN") -> "EN"
            upper.startsWith("DE") -> "DE"
            upper.startsWith("FR") -> "FR"
            upper.startsWith("ES") -> "ES"
            upper.startsWith("IT") -> "IT"
            else -> upper
        }
    }

    private fun executePost(urlString: String, headers: Map<String, String>, body: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.doInput = true
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            connection.outputStream.use { os ->
                OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }
            val status = connection.responseCode
            // For error statuses the body comes from errorStream; if that is null, an exception
            // with only the status is thrown.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                ?: throw IllegalStateException("HTTP Fehler $status von $urlString")
            val responseText = stream.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader -> reader.readText() }
            }
            // Thrown only after the body is read, so the message includes the service's error
            // text.
            if (status !in 200..299) {
                throw IllegalStateException("DeepL HTTP Fehler $status: $responseText")
            }
            return responseText
        } finally {
            // Runs on both the success and the exception path, so each call releases its
            // connection.
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "DeepLClient"
        const val FREE_ENDPOINT = "https://api-free.deepl.com/v2/translate"
        const val PRO_ENDPOINT = "https://api.deepl.com/v2/translate"
        /**
         * Both limits are in milliseconds, and exceeding either throws, which translate reports as
         * a failure.
         */
        private const val CONNECT_TIMEOUT_MS = 4_000
        private const val READ_TIMEOUT_MS = 5_000
    }
}
