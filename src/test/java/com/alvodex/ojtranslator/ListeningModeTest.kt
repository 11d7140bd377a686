/*
 * Robolectric tests of single-speaker listening, each starting from a fresh MainActivity. German
 * speech becomes a translated, spoken feed item; pausing drops audio; the language menus and swap
 * change recognition, translation and voice; capture survives failing mic reads; and silence alone
 * yields nothing. Tests feed simulated mic audio, then silence to end the utterance, and poll
 * activity.state with awaitApp. The translation here comes back as "[target] original" from the
 * offline source, which the assertions rely on.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import com.alvodex.ojtranslator.core.translation.TranslationSource
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ListeningModeTest {
    /**
     * Recognised German text must be one of these words.
     */
    private val germanWords = listOf("hallo", "welt", "guten", "morgen", "danke", "bitte", "wasser", "zug", "bahnhof", "freund")

    @Test
    fun speechBecomesTranslatedSpokenFeedItem() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Start").performClick()
            idle()
            // Start launches the foreground service with ACTION_START. nextStartedService takes
            // the oldest queued start, so the check after "Stopp" sees the next one, ACTION_STOP.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals(TranslationForegroundService.ACTION_START, started.action)

            activity.awaitCapture()
            mic.feed(0.6)
            awaitApp { activity.state.interimUtterance != null }
            // The interim text is taken before silence ends the utterance, and it must already be
            // on screen.
            val interim = activity.state.interimUtterance!!.originalText
            waitForIdle()
            onNodeWithText(interim).assertExists()

            mic.silence(1.5)
            awaitApp { activity.state.conversationHistory.isNotEmpty() && spoken.lastSpokenText != null }
            val item = activity.state.conversationHistory.single()
            assertTrue(item.originalText in germanWords)
            assertEquals("[en] ${item.originalText}", item.translatedText)
            assertEquals(TranslationSource.OFFLINE_MLKIT, item.translationSource)
            assertEquals("[en] ${item.originalText}", spoken.lastSpokenText)
            assertEquals(Locale.ENGLISH, spoken.currentLanguage)
            waitForIdle()
            onNodeWithText(item.translatedText).assertExists()
            // The item's source shows as a label containing "Offline".
            onNodeWithText("Offline", substring = true).assertExists()

            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            assertEquals(TranslationForegroundService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        }
    }

    private val englishWords = listOf("hello", "world", "good", "morning", "thank", "you", "please", "water", "train", "station")

    /** Speaks one tone and waits for the feed to hold [count] items. */
    private fun speak(activity: MainActivity, count: Int) {
        // Waits for capture first so the tone is not fed before recording starts. It then waits
        // for both the item count and isSpeaking being false, so the next step does not overlap
        // playback.
        activity.awaitCapture()
        mic.feed(0.6)
        mic.silence(1.5)
        awaitApp { activity.state.conversationHistory.size == count && !activity.state.isSpeaking }
    }

    @Test
    fun pauseDropsAudioAndResumeGoesOn() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Start").performClick()
            speak(activity, 1)
            onNodeWithText("Pause").performClick()
            mic.feed(0.6)
            mic.silence(3.0)
            // While paused, the fed tone must leave the level below -90 dBFS. The 1500 ms sleep
            // and idle then give any late item time to land before the count is checked.
            awaitApp { activity.state.captureDiagnostics.levelDbfs < -90f && activity.state.isPaused }
            Thread.sleep(1500)
            idle()
            assertEquals(1, activity.state.conversationHistory.size)
            onNodeWithText("Fortsetzen").performClick()
            // After resuming, the next tone produces the second item.
            speak(activity, 2)
        }
    }

    @Test
    fun languageMenusAndSwapSwitchRecognizerTranslatorAndVoice() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            // The content description names the direction, and the swap must flip it.
            onNodeWithContentDescription("Sprachauswahl: Deutsch nach English").assertExists()
            onNodeWithContentDescription("Sprachen tauschen").performClick()
            onNodeWithContentDescription("Sprachauswahl: English nach Deutsch").assertExists()
            onNodeWithText("Start").performClick()
            speak(activity, 1)
            val english = activity.state.conversationHistory.last()
            assertTrue(english.originalText in englishWords)
            // After the swap, English is recognised, translated as "[de] word" and spoken in
            // German.
            assertEquals("[de] ${english.originalText}", english.translatedText)
            assertEquals(english.translatedText, spoken.lastSpokenText)
            assertEquals(Locale.GERMAN, spoken.currentLanguage)

            // A language without its own model is recognized with the default (German) one.
            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            // The source menu now reads "English" after the swap. Choosing Français yields a
            // German word from the default model, while the item's sourceLanguage is still French.
            onNodeWithText("English").performClick()
            onNodeWithText("Français").performClick()
            onNodeWithText("Start").performClick()
            speak(activity, 2)
            val french = activity.state.conversationHistory.last()
            assertTrue(french.originalText in germanWords)
            assertEquals(Locale.FRENCH, french.sourceLanguage)

            // Replay speaks an item again in its own target language.
            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            spoken.clearLastSpokenText()
            // Index 0 replays the English item, and the spoken text must equal that item's
            // translation.
            onAllNodesWithContentDescription("Audio abspielen")[0].performClick()
            awaitApp { spoken.lastSpokenText == english.translatedText }
        }
    }

    @Test
    fun captureRecoversAfterTheMicFailsForASecond() {
        val activity = startApp().get()
        activity.viewModel.startTranslation()
        activity.awaitCapture()
        // Reads fail until the counter drains to zero; normal audio afterwards must still produce
        // an item.
        mic.failingReads = 50
        awaitApp { mic.failingReads == 0 }
        mic.feed(0.6)
        mic.silence(1.5)
        awaitApp { activity.state.conversationHistory.isNotEmpty() }
    }

    @Test
    fun silenceAloneGivesNoTranscript() {
        val activity = startApp().get()
        activity.viewModel.startTranslation()
        // Silence only: once capture reports "Aufnahme aktiv", a 2500 ms sleep passes, and there
        // must be neither history nor an interim result.
        mic.silence(6.0)
        awaitApp { activity.state.captureDiagnostics.status == "Aufnahme aktiv" }
        Thread.sleep(2500)
        idle()
        assertTrue(activity.state.conversationHistory.isEmpty())
        assertEquals(null, activity.state.interimUtterance)
    }
}
