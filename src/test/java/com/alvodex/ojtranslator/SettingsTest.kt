/*
 * These tests check that translation, cloud and voice settings made in the UI or through the view
 * model survive a restart of the app. The first app is driven, then paused, stopped and destroyed,
 * and a second startApp rebuilds state from storage; TranslationPreferences is also read directly.
 * Robolectric gives each test fresh app storage, so nothing persists from one test to the next.
 * The update check in the System tab ends offline, because startApp's default checker always
 * throws.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.translation.CloudTranslationProvider
import com.alvodex.ojtranslator.core.translation.DeeplFormality
import com.alvodex.ojtranslator.core.translation.TranslationMode
import com.alvodex.ojtranslator.core.translation.TranslationPreferences
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The field is found by its label text and its content replaced. Several Speichern buttons can
     * be on screen, so index picks one: 0 for the key fields and 1 for the cloud timeout. Idling
     * afterwards lets the save run before the next assertion.
     */
    private fun ComposeUiTest.save(field: String, text: String, index: Int) {
        onNodeWithText(field).performTextReplacement(text)
        onAllNodesWithText("Speichern")[index].performClick()
        idle()
    }

    @Test
    fun translationAndVoiceSettingsAreSavedAndRestoredAtNextStart() {
        val first = startApp()
        runComposeUiTest {
            setContent { first.get().content!!() }
            onNodeWithText("Input").performClick()
            onNodeWithText("Audio").assertExists()
            onNodeWithText("System").assertExists()
            // Nur offline and then Hybrid are both selected; only the last choice, Hybrid, must be
            // restored after the restart.
            onNodeWithText("Nur offline").performClick()
            onNodeWithText("Hybrid").performClick()
            // A key padded with spaces still counts as a custom key; the stored "gemini-key"
            // checked later comes from the plain save below.
            save("Gemini API-Schlüssel", "  gemini-key  ", 0)
            assertTrue(first.get().state.hasCustomGeminiApiKey)
            onNodeWithText("Eigenen Schlüssel entfernen").performClick()
            idle()
            assertFalse(first.get().state.hasCustomGeminiApiKey)
            // Input that is only whitespace must not set a custom key.
            save("Gemini API-Schlüssel", "   ", 0)
            assertFalse(first.get().state.hasCustomGeminiApiKey)
            save("Gemini API-Schlüssel", "gemini-key", 0)
            // After the restart, the test expects 500 for the Gemini timeout and 100 for the DeepL
            // timeout in state, not the 100 and 50 typed here.
            save("Cloud-Zeitlimit (ms)", "100", 1)
            onNodeWithText("DeepL").performClick()
            save("DeepL API-Schlüssel", "deepl-key", 0)
            // The "Sie" choice is expected to be stored as DeeplFormality.PREFER_MORE.
            onNodeWithText("Sie").performClick()
            save("Cloud-Zeitlimit (ms)", "50", 1)
            // The quality option lies below the visible area, so it is scrolled into view before
            // the click.
            onNodeWithText("Beste Qualität").performScrollTo().performClick()
        }
        // The first app is closed before the store is read, so the reads see what it saved while
        // running.
        first.pause().stop().destroy()

        val prefs = TranslationPreferences.fromContext(RuntimeEnvironment.getApplication())
        assertEquals("gemini-key", prefs.loadGeminiApiKey())
        assertEquals(500L, prefs.loadCloudTimeoutMs(CloudTranslationProvider.GEMINI))
        // A new activity builds its state from stored settings alone, so each assertion below
        // shows what was persisted.
        val state = startApp().get().state
        assertEquals(TranslationMode.HYBRID, state.translationMode)
        assertEquals(CloudTranslationProvider.DEEPL, state.cloudProvider)
        assertEquals("gemini-key", state.customGeminiApiKey)
        assertEquals("deepl-key", state.deeplApiKey)
        assertEquals(DeeplFormality.PREFER_MORE, state.deeplFormality)
        assertEquals(100L, state.cloudTimeoutMs)
        assertEquals(TtsVoicePreference.HIGH_QUALITY, state.ttsVoicePreference)
    }

    @Test
    fun offlineOnlyIsRestoredAndSystemTabShowsStateAndChecksForUpdates() {
        val first = startApp()
        // The mode is set through the view model without UI, so only persistence is tested here.
        first.get().viewModel.setTranslationMode(TranslationMode.OFFLINE_ONLY)
        first.pause().stop().destroy()
        val activity = startApp().get()
        assertEquals(TranslationMode.OFFLINE_ONLY, activity.state.translationMode)
        // No DeepL key was ever saved in this test's fresh storage, so loading it gives null.
        assertNull(TranslationPreferences.fromContext(activity).loadDeeplApiKey())
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Input").performClick()
            onNodeWithText("System").performClick()
            // No connectivity callback reports internet here, so the System tab shows OFFLINE.
            onNodeWithText("Netzwerk: OFFLINE").assertExists()
            onNodeWithText("Modus: Nur offline").assertExists()
            onNodeWithText("Nach Updates suchen").performClick()
            assertEquals("Server nicht erreichbar oder offline.", updateCheckOutcome())
        }
    }
}
