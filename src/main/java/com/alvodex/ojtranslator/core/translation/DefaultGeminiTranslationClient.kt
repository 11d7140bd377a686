/*
 * Translates text through a remote generateContent HTTP endpoint and reports the outcome as a
 * Result instead of throwing. translate first checks the key and blank input. It then builds a
 * system instruction from the language names and formality, wraps that instruction and the text in
 * a JSON request, and sends it through the injected poster or executePost. The first text part of
 * the first candidate becomes the translation. The class keeps no mutable state, and every
 * failure, including network and JSON errors, comes back as Result.failure.
 */
package com.alvodex.ojtranslator.core.translation

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DefaultGeminiTranslationClient(
    private val apiKeyProvider: () -> String?,
    private val model: String = DEFAULT_MODEL,
    // Optional replacement for the HTTP transport; a null result falls back to executePost.
    private val httpPoster: (suspend (url: String, headers: Map<String, String>, body: String) -> String?)? = null,
) : CloudTranslationClient {

    override suspend fun translate(
        text: String,
        sourceLang: String,
        targetLang: String,
        formality: DeeplFormality,
    ): Result<String> = withContext(Dispatchers.IO) {
        // The provider is called on every translation and its result is trimmed, so a key changed
        // at runtime applies on the next call and surrounding whitespace never reaches the URL.
        val key = apiKeyProvider()?.trim()
        if (key.isNullOrBlank()) {
            return@withContext Result.failure(
                IllegalStateException("Google Gemini API-Schlüssel ist nicht konfiguriert."),
            )
        }
        // Blank input returns an empty success without any network call. This check runs after the
        // key check, so a missing key still fails even for blank text.
        if (text.isBlank()) {
            return@withContext Result.success("")
        }

        // The key is URL-encoded into the query string; with the default model the path ends in
        // gemini-flash-latest:generateContent?key=...
        val endpoint = "$BASE_URL/$model:generateContent?key=${URLEncoder.encode(key, "UTF-8")}"

        val sourceName = resolveLanguageName(sourceLang)
        val targetName = resolveLanguageName(targetLang)

        // DEFAULT adds nothing, while the other two values add a sentence about German address
        // whatever the target language is, because the sentence itself limits the rule to German
        // output.
        val formalInstruction = when (formality) {
            DeeplFormality.PREFER_LESS -> "When translating to German, use informal address ('du', 'ihr', 'dein')."
            DeeplFormality.PREFER_MORE -> "When translating to German, use formal address ('Sie', 'Ihnen', 'Ihr')."
            DeeplFormality.DEFAULT -> ""
        }

        val systemInstruction = buildString {
            append("You are a professional real-time spoken language translator for OJ Translator. ")
            append("Translate the input transcript from $sourceName to $targetName accurately and naturally. ")
            append("CRITICAL ORTHOGRAPHY RULE: Adhere strictly to Swiss German spelling rules. Always use 'ss' and NEVER use the 'ß' character (e.g. use 'Strasse', 'gross', 'schliessen', 'heiss'). ")
            // Skipping the empty instruction keeps a stray double space out of the prompt.
            if (formalInstruction.isNotBlank()) {
                append("$formalInstruction ")
            }
            append("Output ONLY the plain translated text. Do not output quotation marks, explanations, notes, or markdown formatting.")
        }

        try {
            val requestBody = JSONObject()
            
            val systemObj = JSONObject()
            systemObj.put("parts", JSONArray().put(JSONObject().put("text", systemInstruction)))
            requestBody.put("system_instruction", systemObj)

            val contentsArray = JSONArray()
            val contentObj = JSONObject()
            contentObj.put("parts", JSONArray().put(JSONObject().put("text", text)))
            requestBody.put("contents", contentsArray.put(contentObj))

            val genConfig = JSONObject()
            // A low temperature keeps replies close to deterministic, and the 256-token cap limits
            // reply length, so a long input may come back cut short.
            genConfig.put("temperature", 0.1)
            genConfig.put("maxOutputTokens", 256)
            requestBody.put("generationConfig", genConfig)

            val headers = mapOf(
                "Content-Type" to "application/json",
                "User-Agent" to "OJ_Translator/Android",
            )

            // If httpPoster is set but returns null, the same request is sent again through
            // executePost, so a poster can decline individual calls.
            val raw = httpPoster?.invoke(endpoint, headers, requestBody.toString())
                ?: executePost(endpoint, headers, requestBody.toString())

            // JSONObject throws on a non-JSON body, and the catch below turns that into a failure.
            val parsed = JSONObject(raw)
            val candidates = parsed.optJSONArray("candidates")
            if (candidates != null && candidates.length() > 0) {
                val candidate = candidates.getJSONObject(0)
                val contentObjResp = candidate.optJSONObject("content")
                val parts = contentObjResp?.optJSONArray("parts")
                if (parts != null && parts.length() > 0) {
                    // Only the first candidate and its first part are used. Trimming runs before
                    // quote removal, so a reply of  "Hallo"  with outer spaces becomes Hallo.
                    // removeSurrounding strips a quote only when the same quote appears at both
                    // ends.
                    val translated = parts.getJSONObject(0).optString("text", "")
                        .trim()
                        .removeSurrounding("\"")
                        .removeSurrounding("'")
                        .replace("ß", "ss") // Enforce Swiss orthography post-processing
                    return@withContext Result.success(translated)
                }
                // Candidates without text parts give a failure separate from the error-object case
                // below.
                return@withContext Result.failure(
                    IllegalStateException("Gemini-Antwort enthielt keine Text-Parts."),
                )
            }

            // This point is reached when candidates is missing or empty; the error message from
            // the response is used when present, otherwise a fixed message.
            val errorObj = parsed.optJSONObject("error")
            val errorMsg = errorObj?.optString("message") ?: "Keine Übersetzungskandidaten zurückgegeben."
            Result.failure(IllegalStateException("Gemini API Fehler: $errorMsg"))
        } catch (e: Exception) {
            // Exceptions from building, sending or parsing are logged by message only and returned
            // as the failure cause.
            Log.w(TAG, "Gemini translation request failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Codes are matched by prefix without regard to case, so "en-US" and "EN" both give English;
     * an unmatched code such as "pt" goes into the prompt unchanged.
     */
    private fun resolveLanguageName(code: String): String {
        val upper = code.trim().uppercase(Locale.ROOT)
        return when {
            upper.startsWith("EN") -> "English"
            upper.startsWith("DE") -> "German"
            upper.startsWith("FR") -> "French"
            upper.startsWith("ES") -> "Spanish"
            upper.startsWith("IT") -> "Italian"
            else -> code
        }
    }

    private fun executePost(urlString: String, headers: Map<String, String>, body: String): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.doInput = true
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

            // use closes the writer and the output stream, which completes the body before
            // responseCode is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }

            val code = conn.responseCode
            // Non-2xx responses read errorStream so the server's error body ends up in the
            // exception message; when there is no error stream, only the status code is reported.
            val stream: InputStream = if (code in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream ?: throw IllegalStateException("HTTP Fehler $code von Gemini")
            }
            val response = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            if (code !in 200..299) {
                throw IllegalStateException("Gemini HTTP Fehler $code: $response")
            }
            return response
        } finally {
            // disconnect runs on every path, including thrown exceptions.
            conn.disconnect()
        }
    }

    companion object {
        private const val TAG = "GeminiClient"
        /**
         * A server slower than 4 s to connect or 5 s to answer causes a timeout exception, which
         * translate returns as a failure.
         */
        private const val CONNECT_TIMEOUT_MS = 4000
        private const val READ_TIMEOUT_MS = 5000
        const val DEFAULT_MODEL = "gemini-flash-latest"
        private const val BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models"
    }
}
