/*
 * Robolectric tests of how the app picks, follows and routes audio devices. Before each test the
 * platform reports a built-in mic and a USB mic as inputs, and a built-in speaker and Bluetooth
 * A2DP buds as outputs. Each test starts MainActivity and drives it through its view model, the
 * composed UI, simulated mic audio or device plug events. It then polls activity.state until the
 * expected device labels, ids, levels or status appear. The cases are automatic choice, a manual
 * choice kept across a restart, stereo signal monitoring, and Bluetooth headset call routing.
 */
package com.alvodex.ojtranslator

import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.audio.AudioInputMode
import com.alvodex.ojtranslator.core.tts.TtsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTextToSpeech

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AudioDevicesTest {
    /**
     * The ids 1, 7, 2 and 9 are the values the assertions compare against: 9 is the TTS output id
     * for the buds, and 1 is the restored input selection.
     */
    private val builtinMic = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, "Intern", 1, input = true)
    private val dji = audioDevice(AudioDeviceInfo.TYPE_USB_DEVICE, "DJI Mic 2", 7, input = true)
    private val speaker = audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Lautsprecher", 2)
    private val buds = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Galaxy Buds2 Pro", 9)

    @Before
    fun devices() {
        // Runs before each test body calls startApp, so the app's first look at the devices
        // already sees these two lists.
        audioManager.setInputDevices(listOf(builtinMic, dji))
        audioManager.setOutputDevices(listOf(speaker, buds))
    }

    @Test
    fun autoPrefersDjiMicAndBudsAndSpeechFollowsTheOutput() {
        val activity = startApp().get()
        // With both mics present, auto mode takes the USB mic and reports the input as locked, and
        // the buds win over the built-in speaker.
        assertEquals("DJI Mic 2", activity.state.inputDeviceLabel)
        assertTrue(activity.state.inputDeviceLocked)
        assertEquals("Galaxy Buds2 Pro", activity.state.outputDeviceName)
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Mic").assertExists()
            activity.viewModel.startTranslation()
            activity.awaitCapture()
            // Sound on both channels followed by silence closes one utterance; waiting for TTS
            // parameters shows that the translation reached speech.
            mic.feed(0.6, 48000, booleanArrayOf(true, true))
            mic.silence(1.5, 48000, 2)
            awaitApp { ShadowTextToSpeech.getLastParams() != null }
            // Speech is routed to the buds by their device id, 9, passed in the TTS parameters
            // under TtsManager.KEY_OUTPUT_DEVICE_ID.
            assertEquals(9, ShadowTextToSpeech.getLastParams()!!.getInt(TtsManager.KEY_OUTPUT_DEVICE_ID))
        }

        // Unplugged, the DJI mic gives way to the built-in one; plugged again, it is taken back.
        audioManager.removeInputDevice(dji, true)
        // The built-in mic shows up under the app's own label, not under the device name "Intern"
        // given to the platform.
        awaitApp { activity.state.inputDeviceLabel == "Internes Mikrofon" }
        audioManager.addInputDevice(dji, true)
        awaitApp { activity.state.inputDeviceLabel == "DJI Mic 2" }
    }

    @Test
    fun audioTabListsDevicesAndAChosenInputIsRestoredAfterRestart() {
        val first = startApp()
        runComposeUiTest {
            setContent { first.get().content!!() }
            onNodeWithText("Mic").performClick()
            onNodeWithText("Audio").performClick()
            // Device list entries append a type word in parentheses to the device name.
            onNodeWithText("DJI Mic 2 (USB)").assertExists()
            onNodeWithText("Galaxy Buds2 Pro (Bluetooth)").performScrollTo().assertExists()
            // Choosing the built-in mic by hand changes the label at once, before any restart.
            onNodeWithText("Intern (Eingebaut)").performClick()
            idle()
            assertEquals("Internes Mikrofon", first.get().state.inputDeviceLabel)
        }
        // A full pause, stop and destroy, then a fresh activity: mode SPECIFIC_DEVICE and id 1
        // come back, so the choice outlives the first activity.
        first.pause().stop().destroy()
        val activity = startApp().get()
        assertEquals(AudioInputMode.SPECIFIC_DEVICE, activity.state.inputSelection.mode)
        assertEquals(1, activity.state.inputSelection.selectedDeviceId)
        assertEquals("Internes Mikrofon", activity.state.inputDeviceLabel)
    }

    @Test
    fun monitoringShowsLeftAndRightLevelsOfTheStereoMicAndStops() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Mic").performClick()
            onNodeWithText("Audio").performClick()
            onNodeWithText("Signal prüfen").performScrollTo().performClick()
            // Sound on the left channel only, so the right level must stay near silence.
            mic.feed(3.0, 48000, booleanArrayOf(true, false))
            awaitApp { activity.state.isSignalDetected }
            assertTrue(activity.state.isStereoInputActive)
            // The left level must be above -52 dBFS and the right level below -90 dBFS, which
            // shows the two channels are measured separately.
            assertTrue(activity.state.speakerLeftDbfs > -52f)
            assertTrue(activity.state.speakerRightDbfs < -90f)
            waitForIdle()
            onNodeWithText("Signal erkannt").performScrollTo().assertExists()
            // Unplugged while monitoring, the mic's replacement is monitored, and stopping ends it.
            audioManager.removeInputDevice(dji, true)
            // Monitoring carries on across the switch to the built-in mic rather than stopping
            // with the removed device.
            awaitApp { activity.state.inputDeviceLabel == "Internes Mikrofon" }
            onNodeWithText("Prüfung beenden").performClick()
            awaitApp { !activity.state.isMonitoring }
            // After stopping, the capture status reads "Inaktiv", the level falls to -100 dBFS or
            // below, and signal detection clears.
            awaitApp { activity.state.captureDiagnostics.status == "Inaktiv" }
            awaitApp { activity.state.audioLevelDbfs <= -100f }
            assertFalse(activity.state.isSignalDetected)
        }
    }

    @Test
    fun bluetoothHeadsetMicTalksThroughTheHeadsetsOutput() {
        // The headset's input and output share a name but have different ids, 11 and 12, so the
        // check below can tell which one was chosen.
        val headsetMic = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset", 11, input = true)
        val headsetOutput = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset", 12)
        audioManager.setInputDevices(listOf(builtinMic, headsetMic))
        audioManager.setAvailableCommunicationDevices(listOf(speaker, headsetOutput))
        startApp()
        val platform = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // Merely starting the app with the headset mic present makes the platform's communication
        // device the headset output, not the speaker.
        assertEquals(headsetOutput, platform.communicationDevice)
    }
}
