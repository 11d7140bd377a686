package com.alvodex.ojtranslator.core.update

import android.content.Context
import java.io.File

/** Hands a downloaded APK to the platform's installer. */
fun interface AppInstaller {
    fun triggerInstall(context: Context, apkFile: File): Result<Unit>
}
