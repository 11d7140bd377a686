package com.alvodex.ojtranslator

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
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
    private val germanWords = listOf("hallo", "welt", "guten", "morgen", "danke", "bitte", "wasser", "zug", "bahnhof", "freund")

    @Test
    fun speechBecomesTranslatedSpokenFeedItem() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Start").performClick()
            idle()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals(TranslationForegroundService.ACTION_START, started.action)

            Mic.feed(0.6)
            awaitApp { activity.state.interimUtterance != null }
            val interim = activity.state.interimUtterance!!.originalText
            waitForIdle()
            onNodeWithText(interim).assertExists()

            Mic.silence(1.5)
            awaitApp { activity.state.conversationHistory.isNotEmpty() && spoken.lastSpokenText != null }
            val item = activity.state.conversationHistory.single()
            assertTrue(item.originalText in germanWords)
            assertEquals("[en] ${item.originalText}", item.translatedText)
            assertEquals("[en] ${item.originalText}", spoken.lastSpokenText)
            assertEquals(Locale.ENGLISH, spoken.currentLanguage)
            waitForIdle()
            onNodeWithText(item.translatedText).assertExists()

            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            assertEquals(TranslationForegroundService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        }
    }
}
