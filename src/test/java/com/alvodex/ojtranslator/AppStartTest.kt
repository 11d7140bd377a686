/*
 * Starts MainActivity under Robolectric and drains the main looper so start-up work runs before
 * anything is checked. It then renders the activity's content twice. First it goes into a 1080 by
 * 2340 pixel ImageComposeScene at density 2.625, whose PNG is written to target/screen.png. Then
 * it goes into a Compose UI test that requires a "Start" node and an "OFFLINE" node to exist.
 */
package com.alvodex.ojtranslator

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startShowsMainScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // If the activity set no content, checkNotNull fails the test here with an
        // IllegalStateException instead of failing later inside a composition.
        val content = checkNotNull(activity.content)
        val scene = ImageComposeScene(1080, 2340, Density(2.625f)) { content() }
        val png = scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        scene.close()
        File("target").mkdirs()
        File("target/screen.png").writeBytes(png)
        runComposeUiTest {
            setContent { content() }
            onNodeWithText("Start").assertExists()
            onNodeWithText("OFFLINE").assertExists()
        }
    }
}
