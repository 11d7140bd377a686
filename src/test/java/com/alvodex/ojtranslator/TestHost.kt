package com.alvodex.ojtranslator

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.alvodex.ojtranslator.core.audio.AudioHardwareManager
import com.alvodex.ojtranslator.core.update.DefaultUpdateChecker
import com.alvodex.ojtranslator.core.update.UpdateManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The host's microphone: plays what the test queues, silence while nothing is queued, to the
 * recorder that [app]'s audio manager holds now; any other recorder (an earlier app's, or one
 * replaced on a restart) gets a read error.
 */
class Mic(private val app: MainActivity) {
    private val chunks = LinkedBlockingQueue<ShortArray>()
    private var current = ShortArray(0)
    private var position = 0

    val queued get() = chunks.size

    /** Reads that fail before the microphone plays again. */
    @Volatile var failingReads = 0

    /** A 440 Hz tone (or silence) of [seconds], on the channels that [loud] marks, interleaved. */
    fun feed(seconds: Double, rate: Int = 16000, loud: BooleanArray = booleanArrayOf(true)) {
        val frames = (seconds * rate).toInt()
        chunks.add(ShortArray(frames * loud.size) { i ->
            if (loud[i % loud.size]) (sin(2 * PI * 440 * (i / loud.size) / rate) * 9000).toInt().toShort() else 0
        })
    }

    fun silence(seconds: Double, rate: Int = 16000, channels: Int = 1) = feed(seconds, rate, BooleanArray(channels))

    private fun heardBy(record: AudioRecord) = this === mic && runCatching {
        ReflectionHelpers.getField<Any?>(ReflectionHelpers.getField<Any?>(app, "audioHardwareManager"), "audioRecord")
    }.getOrNull() === record

    fun source(record: AudioRecord) = object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int =
            synchronized(this@Mic) {
                if (failingReads > 0 && heardBy(record)) return AudioRecord.ERROR.also { failingReads-- }
                repeat(10) {
                    if (!heardBy(record)) return AudioRecord.ERROR_INVALID_OPERATION
                    if (position < current.size) {
                        val count = minOf(size, current.size - position)
                        current.copyInto(audioData, offset, position, position + count)
                        position += count
                        return count
                    }
                    chunks.poll(20, TimeUnit.MILLISECONDS)?.let { current = it; position = 0 }
                }
                audioData.fill(0, offset, offset + size)
                size
            }
    }
}

/** The microphone of the app started last. */
lateinit var mic: Mic
private var previous: ActivityController<MainActivity>? = null

/** Starts the app as the phone does, with the host's speech output initialized. */
fun startApp(
    updates: UpdateManager = UpdateManager(DefaultUpdateChecker { error("no network in tests") })
): ActivityController<MainActivity> {
    // An app left from an earlier test is closed, so its capture does not compete with this one.
    previous?.let { old ->
        runCatching { old.pause() }
        runCatching { old.stop() }
        runCatching { old.destroy() }
        runCatching { ReflectionHelpers.getField<AudioHardwareManager>(old.get(), "audioHardwareManager").teardown() }
    }
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val appMic = Mic(controller.get()).also { mic = it }
    ShadowAudioRecord.setSourceProvider { record -> appMic.source(record) }
    ReflectionHelpers.setField(controller.get(), "updateManager", updates)
    controller.setup()
    previous = controller
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the app's threads and main looper run until [condition] holds. */
fun awaitApp(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) {
            "condition not met within $timeoutMs ms (queued audio: ${mic.queued}, app: ${previous?.get()?.state})"
        }
        Thread.sleep(20)
    }
}

val spoken: ShadowTextToSpeech get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

val MainActivity.state get() = viewModel.uiState.value

/** A device as the host lists it; an input gets the platform's internal input type and role. */
fun audioDevice(type: Int, name: String, id: Int, input: Boolean = false): AudioDeviceInfo {
    val info = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(info, "mPort")
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(
        port, "mHandle",
        ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle"), ClassParameter.from(Int::class.java, id))
    )
    if (input) {
        val internal = ReflectionHelpers.callStaticMethod<Int>(
            AudioDeviceInfo::class.java, "convertDeviceTypeToInternalInputDevice", ClassParameter.from(Int::class.java, type)
        )
        ReflectionHelpers.setField(port, "mType", internal)
    }
    ReflectionHelpers.setField(port, "mRole", if (input) AudioPort.ROLE_SOURCE else AudioPort.ROLE_SINK)
    return info
}

val audioManager: ShadowAudioManager
    get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))

/** Waits for the manual update check's two toasts and gives the outcome's text. */
fun updateCheckOutcome(): String {
    awaitApp { ShadowToast.shownToastCount() == 2 }
    check(ShadowToast.showedToast("Prüfe auf Updates..."))
    return ShadowToast.getTextOfLatestToast()
}

/**
 * Waits until capture runs and the pipeline listens: audio captured before its collectors
 * subscribe is not kept.
 */
fun MainActivity.awaitCapture() = awaitApp { state.captureDiagnostics.status == "Aufnahme aktiv" }
