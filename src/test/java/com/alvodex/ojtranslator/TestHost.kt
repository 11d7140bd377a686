package com.alvodex.ojtranslator

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.os.Looper
import android.speech.tts.TextToSpeech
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

/** The host's microphone: plays what the test queues, silence while nothing is queued. */
class Mic : ShadowAudioRecord.AudioRecordSource {
    private val chunks = LinkedBlockingQueue<ShortArray>()
    private var current = ShortArray(0)
    private var position = 0

    /** A 440 Hz tone (or silence) of [seconds], on the channels that [loud] marks, interleaved. */
    fun feed(seconds: Double, rate: Int = 16000, loud: BooleanArray = booleanArrayOf(true)) {
        val frames = (seconds * rate).toInt()
        chunks.add(ShortArray(frames * loud.size) { i ->
            if (loud[i % loud.size]) (sin(2 * PI * 440 * (i / loud.size) / rate) * 9000).toInt().toShort() else 0
        })
    }

    fun silence(seconds: Double, rate: Int = 16000, channels: Int = 1) = feed(seconds, rate, BooleanArray(channels))

    override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (position == current.size) {
            current = chunks.poll(200, TimeUnit.MILLISECONDS) ?: return size.also { audioData.fill(0, offset, offset + size) }
            position = 0
        }
        val count = minOf(size, current.size - position)
        current.copyInto(audioData, offset, position, position + count)
        position += count
        return count
    }
}

/** The microphone of the app started last; each app keeps its own. */
lateinit var mic: Mic
private val recordMics = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Any, Mic>())

/** Starts the app as the phone does, with the host's speech output initialized. */
fun startApp(
    updates: UpdateManager = UpdateManager(DefaultUpdateChecker { error("no network in tests") })
): ActivityController<MainActivity> {
    val appMic = Mic().also { mic = it }
    ShadowAudioRecord.setSourceProvider { record -> recordMics.getOrPut(record) { appMic } }
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    ReflectionHelpers.setField(controller.get(), "updateManager", updates)
    controller.setup()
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
