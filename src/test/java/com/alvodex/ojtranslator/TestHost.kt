package com.alvodex.ojtranslator

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** The host's microphone: plays what the test queues, silence while nothing is queued. */
object Mic : ShadowAudioRecord.AudioRecordSource {
    private val samples = LinkedBlockingQueue<Short>()

    /** A 440 Hz tone (or silence) of [seconds], mono or as [channels] interleaved channels. */
    fun feed(seconds: Double, rate: Int = 16000, loud: BooleanArray = booleanArrayOf(true)) {
        for (i in 0 until (seconds * rate).toInt()) {
            val value = (sin(2 * PI * 440 * i / rate) * 9000).toInt().toShort()
            loud.forEach { samples.add(if (it) value else 0) }
        }
    }

    fun silence(seconds: Double, rate: Int = 16000, channels: Int = 1) = feed(seconds, rate, BooleanArray(channels))

    fun clear() = samples.clear()

    override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        val first = samples.poll(200, TimeUnit.MILLISECONDS)
        if (first == null) {
            audioData.fill(0, offset, offset + size)
            return size
        }
        audioData[offset] = first
        var n = 1
        while (n < size) audioData[offset + n++] = samples.poll() ?: 0
        return size
    }
}

/** Starts the app as the phone does, with the host's speech output initialized. */
fun startApp(): ActivityController<MainActivity> {
    ShadowAudioRecord.setSourceProvider { Mic }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's threads and main looper run until [condition] holds. */
fun awaitApp(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

val spoken: ShadowTextToSpeech get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

val MainActivity.state get() = viewModel.uiState.value
