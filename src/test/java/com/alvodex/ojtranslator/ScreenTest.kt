/*
 * These Robolectric tests drive the app's composed screen. Each test gets an activity from
 * startApp, which closes the app left by an earlier test, points recorders at a fresh Mic, injects
 * an update manager whose checker always throws, and reports speech-engine init success. The test
 * then renders the content that the activity's setContent kept inside a Compose test host, and
 * clicks through the German labels. Work that runs on the app's own threads is awaited with
 * awaitApp, which pumps the main looper until a condition on the view model's uiState holds.
 * waitForIdle then lets Compose recompose before labels are checked.
 */
package com.alvodex.ojtranslator

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun bottomBarFollowsIdleTranslatingAndPaused() {
        val activity = startApp().get()
        runComposeUiTest {
            // The content lambda is stored by setContent during setup, so the !! fails only if the
            // activity never composed anything.
            setContent { activity.content!!() }
            onNodeWithText("Start").performClick()
            // The translating flag flips on app threads, so clicking Pause right away could hit
            // the old bar; the test waits for the flag and then for recomposition.
            awaitApp { activity.state.isTranslating }
            waitForIdle()
            onNodeWithText("Pause").performClick()
            // While paused, the bar swaps Pause for Fortsetzen and keeps Stopp; resuming brings
            // Pause back.
            onNodeWithText("Fortsetzen").assertExists()
            onNodeWithText("Stopp").assertExists()
            onNodeWithText("Fortsetzen").performClick()
            onNodeWithText("Pause").assertExists()
            onNodeWithText("Stopp").performClick()
            awaitApp { !activity.state.isTranslating }
            waitForIdle()
            onNodeWithText("Start").assertExists()
        }
    }

    @Test
    fun diagnosticsPanelShowsCaptureAndLatencies() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            // The first click on the hub opens the diagnostics panel, and the second click at the
            // end collapses it again.
            onNodeWithContentDescription("Diagnostics & Pulse Hub").performClick()
            onNodeWithText("16000 Hz").assertExists()
            onNodeWithText("Start").performClick()
            // Audio captured before the pipeline's collectors subscribe is dropped, so the tone is
            // queued only once capture reports "Aufnahme aktiv".
            activity.awaitCapture()
            // At the default 16000 Hz, this queues a 0.6 s tone of 9600 samples, then 1.5 s of
            // silence (24000 samples); the test expects latency diagnostics only after this passes
            // through the pipeline.
            mic.feed(0.6)
            mic.silence(1.5)
            awaitApp { activity.state.latencyDiagnostics != null }
            waitForIdle()
            onNodeWithText("Aufnahme aktiv").assertExists()
            onNodeWithText("Route: ", substring = true).assertExists()
            onNodeWithText("Latenz").performClick()
            // The expected label is built from the measured value in state, so it matches whatever
            // latency this run produced.
            onNodeWithText("${activity.state.latencyDiagnostics!!.endToEndLatencyMs} ms").assertExists()
            onNodeWithContentDescription("Diagnostics & Pulse Hub").performClick()
            onNodeWithText("Latenz").assertDoesNotExist()
        }
    }

    @Test
    fun aboutDialogRunsTheManualUpdateCheck() {
        val activity = startApp().get()
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText("Über OJ TRANSLATOR").performClick()
            onNodeWithText("Version 1.4 (14)").assertExists()
            onNodeWithText("Nach Updates suchen").performClick()
            // startApp's default checker throws "no network in tests", so the manual check must
            // end in the offline message; updateCheckOutcome waits for both toasts and returns the
            // last one.
            assertEquals("Server nicht erreichbar oder offline.", updateCheckOutcome())
        }
    }

    @Test
    fun networkChipFollowsConnectivityAndOpensWifiSettings() {
        val activity = startApp().get()
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // These capabilities carry only NET_CAPABILITY_INTERNET, which is what the chip is
        // expected to need to read ONLINE.
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("OFFLINE").assertExists()
            val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetwork!!
            // The change is delivered by invoking every callback the app registered, then idling
            // so that work they post to the main looper runs.
            connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, online) }
            idle()
            onNodeWithText("ONLINE").assertExists()
            connectivity.networkCallbacks.forEach { it.onLost(network) }
            idle()
            // The OFFLINE chip is expected to start the platform's Wi-Fi settings screen; the test
            // reads it back as the activity's next started intent.
            onNodeWithText("OFFLINE").performClick()
            val started: Intent = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_WIFI_SETTINGS, started.action)
        }
    }
}
