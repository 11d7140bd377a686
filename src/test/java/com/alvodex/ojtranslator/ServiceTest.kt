/*
 * This test drives the translation foreground service through Robolectric's service controller
 * with explicit intents. A start command must post a foreground notification with the title, the
 * text, one Stopp action and a content intent for MainActivity. A later stop command on the same
 * instance must make the service stop itself and remove that notification.
 */
package com.alvodex.ojtranslator

import android.app.Notification
import android.content.Intent
import com.alvodex.ojtranslator.core.service.TranslationForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * This builds an explicit intent for the service; the action alone decides whether a command
     * starts or stops it.
     */
    private fun intent(action: String) =
        Intent(RuntimeEnvironment.getApplication(), TranslationForegroundService::class.java).setAction(action)

    @Test
    fun notificationCarriesStopAndOpensAppAndStopEndsService() {
        // Calls onCreate, then onStartCommand with flags 0 and start id 1, as the system would on
        // a first start.
        val controller = Robolectric.buildService(TranslationForegroundService::class.java, intent(TranslationForegroundService.ACTION_START))
            .create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("OJ Translator", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Kontinuierliche Offline-Übersetzung aktiv", notification.extras.getString(Notification.EXTRA_TEXT))
        // single() also asserts that the notification carries exactly one action.
        val stop = notification.actions.single()
        assertEquals("Stopp", stop.title)
        // The shadow exposes the intent wrapped in each PendingIntent, so the test can check the
        // action and the target without sending them.
        assertEquals(TranslationForegroundService.ACTION_STOP, shadowOf(stop.actionIntent).savedIntent.action)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The stop intent goes to the same instance as start id 2; it must end in stopSelf and the
        // removal of the foreground notification.
        controller.withIntent(intent(TranslationForegroundService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
