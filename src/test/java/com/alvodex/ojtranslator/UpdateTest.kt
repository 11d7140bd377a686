/*
 * These tests exercise the update flow end to end through an UpdateManager built from a counting
 * checker that returns fixed JSON, a downloader that streams an in-memory payload, and the default
 * installer. After the app starts, the manager's state goes from Available to ReadyToInstall; the
 * APK is then written under the cache and handed to the package installer. Each step is driven
 * from the composed dialog and awaited through uiState. A checksum that does not match must end in
 * Error, and the downloader must refuse a plain http URL without opening a stream.
 */
package com.alvodex.ojtranslator

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.alvodex.ojtranslator.core.update.DefaultApkDownloader
import com.alvodex.ojtranslator.core.update.DefaultAppInstaller
import com.alvodex.ojtranslator.core.update.DefaultUpdateChecker
import com.alvodex.ojtranslator.core.update.DownloadResult
import com.alvodex.ojtranslator.core.update.UpdateManager
import com.alvodex.ojtranslator.core.update.UpdateUiState
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The payload is 200000 bytes that cycle through 0 to 250 (index mod 251), so a truncated or
     * shifted copy fails the byte comparison.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * A lowercase hex SHA-256 of the payload: two digits per byte, 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * This counts every checker call, so the test can assert how many checks the lifecycle
     * triggers.
     */
    private val checks = AtomicInteger()

    /**
     * The checker reports version code 15 (version 1.5.0) with the payload's size and the given
     * checksum; the downloader returns the payload's length and a stream over it.
     */
    private fun updates(sha256: String = sha) = UpdateManager(
        DefaultUpdateChecker {
            checks.incrementAndGet()
            """{"versionCode":15,"version":"1.5.0","releaseDate":"2026-12-01","apkUrl":"https://updates.example/oj.apk",
               "sha256":"$sha256","fileSizeBytes":${apk.size},"releaseNotes":"Schnellere Erkennung"}"""
        },
        DefaultApkDownloader { apk.size.toLong() to apk.inputStream() },
        DefaultAppInstaller()
    )

    @Test
    fun availableUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        val controller = startApp(updates())
        val activity = controller.get()
        awaitApp { activity.updateManager.uiState.value is UpdateUiState.Available }
        // The test expects exactly two checks by the time the update shows as Available, and none
        // more after pausing and resuming.
        assertEquals(2, checks.get())
        controller.pause().resume()
        idle()
        assertEquals(2, checks.get())
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Update verfügbar").assertExists()
            onNodeWithText("Schnellere Erkennung", substring = true).assertExists()
            onNodeWithText("Installieren").performClick()
            awaitApp { activity.updateManager.uiState.value is UpdateUiState.ReadyToInstall }
            // The file name is built from the version and version code, e.g. 1.5.0 and 15 give
            // oj_translator-1.5.0-15.apk under cache/updates.
            val file = File(activity.cacheDir, "updates/oj_translator-1.5.0-15.apk")
            assertArrayEquals(apk, file.readBytes())
            // single() asserts that exactly one installer session was opened for the download.
            activity.packageManager.packageInstaller.allSessions.single()
            waitForIdle()
            onNodeWithText("Update bereit").assertExists()
            onNodeWithText("Schließen").performClick()
            onNodeWithText("Update bereit").assertDoesNotExist()

            onNodeWithContentDescription("Menu").performClick()
            onNodeWithText("Nach Updates suchen").performClick()
            // The manual check now finds the new version; Später must return the manager to Idle.
            assertEquals("Neue Version 1.5.0 verfügbar!", updateCheckOutcome())
            onNodeWithText("Später").performClick()
            assertTrue(activity.updateManager.uiState.value is UpdateUiState.Idle)
        }
    }

    @Test
    fun wrongChecksumShowsAnError() {
        // This checksum differs from the payload's digest, so the download must end in an Error
        // whose text contains Prüfsummenfehler.
        val activity = startApp(updates(sha256 = "0".repeat(64))).get()
        awaitApp { activity.updateManager.uiState.value is UpdateUiState.Available }
        runComposeUiTest {
            setContent { activity.content!!() }
            onNodeWithText("Installieren").performClick()
            awaitApp { activity.updateManager.uiState.value is UpdateUiState.Error }
            waitForIdle()
            onNodeWithText("Prüfsummenfehler", substring = true).assertExists()
        }
    }

    @Test
    fun downloaderRefusesPlainHttp() = runBlocking {
        // The stream opener throws if it is ever called, and the progress callback is empty, so an
        // Error result here must come from refusing the http URL.
        val result = DefaultApkDownloader { error("not reached") }
            .downloadApk("http://updates.example/oj.apk", sha, File(RuntimeEnvironment.getApplication().cacheDir, "x.apk")) {}
        assertTrue(result is DownloadResult.Error)
    }
}
