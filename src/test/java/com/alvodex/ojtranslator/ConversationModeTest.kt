/*
 * Robolectric tests of conversation mode with one stereo USB mic. Speaker A talks on the left
 * channel, German into English, and speaker B on the right, English into German. The first test
 * drives the UI through one turn per speaker, then replay, copy to clipboard, clearing and stop.
 * It checks the history entries, the "[en] original" and "[de] original" translations, and the
 * spoken text and language. The second test drives the view model directly to check the session's
 * lifecycle across a fast restart and on leaving the mode.
 */
package com.alvodex.ojtranslator

import android.content.ClipboardManager
import android.media.AudioDeviceInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.stt.SpeakerId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ConversationModeTest {
    /**
     * Speaker B's recognised text must be one of these words, which is how the test checks that
     * right-channel audio went through English recognition.
     */
    private val english = listOf("hello", "world", "good", "morning", "thank", "you", "please", "water", "train", "station")

    @Before
    fun stereoUsbMic() {
        audioManager.setInputDevices(listOf(audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, "DJI Mic 2", 7, input = true)))
    }

    @Test
    fun eachSpeakerIsTranslatedForTheOtherAndCanBeCleared() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            // Switching to "Gespräch" shows speaker A's empty-pane placeholder before any audio
            // arrives.
            onNodeWithText("Gespräch").performClick()
            onNodeWithText("Warte auf Aeusserungen von Sprecher A...").assertExists()
            onNodeWithText("Start").performClick()
            activity.awaitCapture()

            // Speaker A on the left channel: German, translated into English.
            mic.feed(0.6, 48000, booleanArrayOf(true, false))
            // An interim result for A must appear while sound is still coming in, before silence
            // ends the utterance.
            awaitApp { activity.state.speakerAInterimUtterance != null }
            mic.silence(1.5, 48000, 2)
            awaitApp { activity.state.conversationHistory.isNotEmpty() && spoken.lastSpokenText != null }
            // single() also fails if the one tone produced more than one history entry.
            val a = activity.state.conversationHistory.single()
            assertEquals(SpeakerId.SPEAKER_A, a.speaker)
            assertEquals("[en] ${a.originalText}", a.translatedText)
            assertEquals(a.translatedText, spoken.lastSpokenText)
            assertEquals(Locale.ENGLISH, spoken.currentLanguage)

            // Speaker B on the right channel: English, translated into German.
            mic.feed(0.6, 48000, booleanArrayOf(false, true))
            awaitApp { activity.state.speakerBInterimUtterance != null }
            mic.silence(1.5, 48000, 2)
            awaitApp { activity.state.conversationHistory.size == 2 }
            val b = activity.state.conversationHistory.last()
            assertEquals(SpeakerId.SPEAKER_B, b.speaker)
            assertTrue(b.originalText in english)
            assertEquals("[de] ${b.originalText}", b.translatedText)
            // Waits for the exact text rather than for non-null, because lastSpokenText still
            // holds A's translation from the previous turn.
            awaitApp { spoken.lastSpokenText == b.translatedText }
            assertEquals(Locale.GERMAN, spoken.currentLanguage)
            waitForIdle()
            onNodeWithText(a.translatedText).assertExists()
            onNodeWithText(b.translatedText).assertExists()

            // Replay and copy on speaker A's item.
            spoken.clearLastSpokenText()
            // Index 1 is speaker A's item, as the awaited spoken text below confirms.
            onAllNodesWithContentDescription("Audio abspielen")[1].performClick()
            awaitApp { spoken.lastSpokenText == a.translatedText }
            onAllNodesWithContentDescription("Kopieren")[1].performClick()
            val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
            // The clipboard receives the item's exportableText, and a toast confirms the copy.
            assertEquals(a.exportableText, clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("In Zwischenablage kopiert", ShadowToast.getTextOfLatestToast())

            // Clearing empties both panes.
            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText("Konversation löschen").performClick()
            mainClock.advanceTimeBy(3500)
            onNodeWithText("Löschen").performClick()
            idle()
            waitForIdle()
            // Clearing empties the shared history, and both speakers' placeholders return.
            assertTrue(activity.state.conversationHistory.isEmpty())
            onNodeWithText("Warte auf Aeusserungen von Sprecher A...").assertExists()
            onNodeWithText("Warte auf Aeusserungen von Sprecher B...").assertExists()

            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            // Stopping the session also leaves text-to-speech stopped.
            assertTrue(spoken.isStopped)
        }
    }

    @Test
    fun aQuickRestartKeepsTheNewSessionAndLeavingTheModeEndsIt() {
        val activity = startApp().get()
        // Start, stop and start again without waiting; the session must still be running
        // afterwards, so the stop must not end the session begun by the second start.
        activity.viewModel.setConversationalMode(true)
        activity.viewModel.startTranslation()
        activity.viewModel.stopTranslation()
        activity.viewModel.startTranslation()
        activity.awaitCapture()
        assertTrue(activity.state.isTranslating)

        // Turning conversation mode off while a session runs ends capture and translation without
        // an explicit stop.
        activity.viewModel.setConversationalMode(false)
        awaitApp { activity.state.captureDiagnostics.status == "Inaktiv" }
        assertFalse(activity.state.isTranslating)
    }
}
