/*
 * These tests check how the app drives the text-to-speech engine, with Robolectric's
 * ShadowTextToSpeech standing in for the platform voices and engine. Voices registered before
 * startApp must be chosen by target language, by quality or latency preference, and by skipping
 * voices that need the network. Stopping translation must stop the engine, and destroying the
 * activity must shut it down. While an utterance is still being spoken, captured audio must not be
 * recognized; this is forced by withholding the app's progress listener so the end of speech never
 * reaches it.
 */
package com.alvodex.ojtranslator

import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechOutputTest {
    /**
     * The Voice constructor takes a name, locale, quality, latency, a flag for needing the
     * network, and features (none here).
     */
    private fun voice(name: String, locale: Locale, quality: Int, latency: Int, network: Boolean = false) =
        Voice(name, locale, quality, latency, network, emptySet())

    @Test
    fun voicePreferencePicksAMatchingOfflineVoiceOfTheTargetLanguage() {
        // Voices are registered before the app starts, so they are listed when the engine
        // initializes; en-cloud has the highest English quality but needs the network.
        ShadowTextToSpeech.addVoice(voice("en-cloud", Locale.ENGLISH, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_VERY_HIGH, network = true))
        ShadowTextToSpeech.addVoice(voice("en-hq", Locale.ENGLISH, Voice.QUALITY_HIGH, Voice.LATENCY_HIGH))
        ShadowTextToSpeech.addVoice(voice("en-fast", Locale.ENGLISH, Voice.QUALITY_LOW, Voice.LATENCY_VERY_LOW))
        ShadowTextToSpeech.addVoice(voice("de-hq", Locale.GERMAN, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL))
        val activity = startApp().get()
        activity.viewModel.setTtsVoicePreference(TtsVoicePreference.HIGH_QUALITY)
        activity.viewModel.setTargetLanguage(Locale.ENGLISH)
        // HIGH_QUALITY must pass over the network-only en-cloud and pick en-hq; currentVoice is
        // the voice the app last set.
        assertEquals("en-hq", spoken.currentVoice.name)
        activity.viewModel.setTtsVoicePreference(TtsVoicePreference.LOW_LATENCY)
        // LOW_LATENCY picks en-fast, the English voice with LATENCY_VERY_LOW.
        assertEquals("en-fast", spoken.currentVoice.name)
        activity.viewModel.setTargetLanguage(Locale.GERMAN)
        // de-hq is the only German voice, so it wins even under LOW_LATENCY.
        assertEquals("de-hq", spoken.currentVoice.name)
    }

    @Test
    fun stopSilencesAndClosingTheAppShutsTheEngineDown() {
        val controller = startApp()
        controller.get().viewModel.startTranslation()
        controller.get().viewModel.stopTranslation()
        assertTrue(spoken.isStopped)
        controller.pause().stop().destroy()
        assertTrue(spoken.isShutdown)
    }

    @Test
    fun capturedAudioIsNotRecognizedWhileSpeaking() {
        val activity = startApp().get()
        activity.viewModel.startTranslation()
        activity.awaitCapture()
        mic.feed(0.6)
        mic.silence(1.5)
        // This waits for one finished utterance whose speech has also ended, so its history item
        // can be replayed.
        awaitApp { activity.state.conversationHistory.size == 1 && !activity.state.isSpeaking }
        val item = activity.state.conversationHistory.single()

        // The host keeps speaking: its end is not reported until the listener is given back.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The app's own listener is kept so it can be put back later and the app can again hear
        // when speech ends.
        val listener = spoken.utteranceProgressListener
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}
            override fun onDone(utteranceId: String) {}
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {}
        })
        activity.viewModel.replayUtterance(item)
        mic.feed(0.6)
        mic.silence(1.5)
        // Waiting for the queue to drain proves the recorder read the new audio. The sleep and
        // idle give the pipeline time to act on it; one history item then shows it was ignored
        // while speaking.
        awaitApp { mic.queued == 0 }
        Thread.sleep(1500)
        idle()
        assertTrue(activity.state.isSpeaking)
        assertEquals(1, activity.state.conversationHistory.size)

        tts.setOnUtteranceProgressListener(listener)
        // With the listener back, the replay's end reaches the app, and the next audio is expected
        // to become the second history item.
        activity.viewModel.replayUtterance(item)
        awaitApp { !activity.state.isSpeaking }
        mic.feed(0.6)
        mic.silence(1.5)
        awaitApp { activity.state.conversationHistory.size == 2 }
    }
}
