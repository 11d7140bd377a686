/*
 * Stand-in for androidx.activity.compose.setContent, which no reachable registry serves: keeps the
 * content, wrapped so that LocalContext is the activity, in the activity for the host's renderer.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}
