/*
 * Tests HybridTranslationManager built from the real offline manager and the Gemini and DeepL
 * clients. Each client's HTTP poster is replaced by a lambda that records the url, headers and
 * body, then returns whatever the cloud lambda yields or throws. A hand-made monitor exposes a
 * mutable online flag, and preferences come from the Robolectric application context. Each test
 * sets the mode, provider, keys, formality or timeout, translates German into English, and checks
 * the result's text and source and the recorded requests.
 */
package com.alvodex.ojtranslator

import com.alvodex.ojtranslator.core.network.NetworkConnectivityMonitor
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.DefaultDeepLTranslationClient
import com.alvodex.ojtranslator.core.translation.DefaultGeminiTranslationClient
import com.alvodex.ojtranslator.core.translation.HybridTranslationManager
import com.alvodex.ojtranslator.core.translation.OfflineTranslationManager
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.translation.TranslationResult
import com.alvodex.ojtranslator.core.translation.TranslationSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hybrid engine as MainActivity builds it, with the cloud clients' transport in the test's hands. */
@RunWith(RobolectricTestRunner::class)
class HybridTranslationTest {
    /**
     * Tests switch the connectivity the engine is given by assigning online.value.
     */
    private val online = MutableStateFlow(true)
    private val monitor = object : NetworkConnectivityMonitor {
        override val isOnline = online
        override fun startMonitoring() {}
        override fun stopMonitoring() {}
    }
    private val prefs = TranslationPreferences.fromContext(RuntimeEnvironment.getApplication())
    /**
     * One entry per cloud call; the size checks show whether a request was made at all.
     */
    private val requests = mutableListOf<Triple<String, Map<String, String>, String>>()
    /**
     * The default throws, so any request made without a reply set up by the test behaves as a
     * cloud failure.
     */
    private var cloud: suspend () -> String = { error("cloud unreachable") }
    private val engine = HybridTranslationManager(
        offlineEngine = OfflineTranslationManager(),
        geminiClient = DefaultGeminiTranslationClient({ prefs.loadGeminiApiKey() }, httpPoster = { url, headers, body ->
            requests += Triple(url, headers, body)
            cloud()
        }),
        deeplClient = DefaultDeepLTranslationClient({ prefs.loadDeeplApiKey() }, httpPoster = { url, headers, body ->
            requests += Triple(url, headers, body)
            cloud()
        }),
        networkMonitor = monitor,
        preferences = prefs,
    )

    /**
     * Prepares German into English before every translation and unwraps both Results with
     * getOrThrow, so any failure fails the test rather than returning.
     */
    private fun translate(text: String): TranslationResult = runBlocking {
        engine.prepareTranslator("de", "en").getOrThrow()
        engine.translateWithSource(text).getOrThrow()
    }

    @Test
    fun deviceAnswersOfflineOnlyWithoutKeyWhileOfflineAndOnCloudFailureOrTimeout() {
        // OFFLINE_ONLY answers on the device even though a Gemini key is saved; the offline result
        // reads "[en] hallo".
        prefs.saveTranslationMode(TranslationMode.OFFLINE_ONLY)
        prefs.saveGeminiApiKey("gemini-key")
        val onDevice = translate("hallo")
        assertEquals("[en] hallo", onDevice.text)
        assertEquals(TranslationSource.OFFLINE_MLKIT, onDevice.source)
        prefs.saveTranslationMode(TranslationMode.HYBRID)
        // HYBRID but offline: the answer comes from the device and no request is recorded.
        online.value = false
        assertEquals(TranslationSource.OFFLINE_MLKIT, translate("hallo").source)
        assertTrue(requests.isEmpty())

        // Online with a Gemini key, the default cloud lambda throws: one request is recorded and
        // the device answers instead.
        online.value = true
        assertEquals(TranslationSource.OFFLINE_MLKIT, translate("hallo").source)
        assertEquals(1, requests.size)

        // DeepL chosen without a DeepL key: the count stays at 1, so no request is sent and the
        // device answers.
        prefs.saveCloudProvider(CloudTranslationProvider.DEEPL)
        assertEquals(TranslationSource.OFFLINE_MLKIT, translate("hallo").source)
        assertEquals("no DeepL key: no request", 1, requests.size)

        prefs.saveDeeplApiKey("deepl-key")
        // A 100 ms DeepL timeout against a 2000 ms reply: "late" is never used, and the offline
        // "[en] hallo" comes back.
        prefs.saveCloudTimeoutMs(100, CloudTranslationProvider.DEEPL)
        cloud = { delay(2000); """{"translations":[{"text":"late"}]}""" }
        assertEquals("[en] hallo", translate("hallo").text)
    }

    @Test
    fun onlineWithKeyTheChosenCloudClientAnswers() {
        prefs.saveGeminiApiKey("gemini-key")
        cloud = { """{"candidates":[{"content":{"parts":[{"text":"hello"}]}}]}""" }
        val gemini = translate("hallo")
        // latencyMs is copied from the result itself, so the equality checks only the text and the
        // source.
        assertEquals(TranslationResult("hello", TranslationSource.CLOUD_GEMINI, gemini.latencyMs), gemini)
        // The Gemini key travels in the URL query, and the prompt names both languages in English.
        assertTrue(requests.last().first.endsWith("key=gemini-key"))
        assertTrue(requests.last().third.contains("from German to English"))

        prefs.saveCloudProvider(CloudTranslationProvider.DEEPL)
        // A key ending in ":fx" sends the request to the api-free host. The Authorization header
        // carries the key, and the language codes are upper-case.
        prefs.saveDeeplApiKey("deepl-key:fx")
        prefs.saveFormality(DeeplFormality.PREFER_MORE)
        cloud = { """{"translations":[{"text":"good day"}]}""" }
        assertEquals(TranslationSource.CLOUD_DEEPL, translate("guten Tag").source)
        val (url, headers, body) = requests.last()
        assertTrue(url.contains("api-free.deepl.com"))
        assertEquals("DeepL-Auth-Key deepl-key:fx", headers["Authorization"])
        val json = JSONObject(body)
        assertEquals("EN", json.getString("target_lang"))
        assertEquals("DE", json.getString("source_lang"))
    }
}
