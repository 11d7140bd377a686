/*
 * Stand-in for Compose for Android's LocalContext, which the desktop Compose jars lack: the
 * Android Context that setContent provides to the composition.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
