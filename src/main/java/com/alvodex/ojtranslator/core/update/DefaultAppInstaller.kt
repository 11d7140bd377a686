/*
 * Hands the APK to the platform's PackageInstaller in one session. The session's status comes back
 * as a broadcast; when the platform asks for the user's confirmation, its confirm screen is started.
 */
package com.alvodex.ojtranslator.core.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import java.io.File

class DefaultAppInstaller : AppInstaller {
    /**
     * Any exception while creating, writing or committing the session comes back as a failed
     * Result instead of being thrown; success means only that the session was committed.
     */
    override fun triggerInstall(context: Context, apkFile: File): Result<Unit> = runCatching {
        val installer = context.packageManager.packageInstaller
        // Registered before the commit, so the status broadcast has a listener.
        context.applicationContext.registerReceiver(
            StatusReceiver(), IntentFilter(ACTION_INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED
        )
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apkFile.inputStream().use { input ->
                session.openWrite(apkFile.name, 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    // fsync flushes the written APK to storage before the commit.
                    session.fsync(output)
                }
            }
            // The session id as request code gives each session its own PendingIntent, and
            // setPackage confines the broadcast to this app. It is mutable so the installer can
            // add the status extras when sending it.
            val status = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            session.commit(status.intentSender)
        }
    }

    /** Starts the platform's confirm screen when asked; any final status ends the listening. */
    private class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status reads as failure and unregisters. On PENDING_USER_ACTION the
            // receiver stays registered to hear the final status after the user decides; NEW_TASK
            // is needed to start an activity from a receiver's context.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) ==
                PackageInstaller.STATUS_PENDING_USER_ACTION
            ) {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } else {
                context.applicationContext.unregisterReceiver(this)
            }
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.alvodex.ojtranslator.action.INSTALL_STATUS"
    }
}
