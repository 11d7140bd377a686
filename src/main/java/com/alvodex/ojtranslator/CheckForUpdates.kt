/*
 * Manual update check: shows a short toast, then forces a check and shows each returned message as
 * a long toast.
 */
package com.alvodex.ojtranslator

import android.widget.Toast

internal suspend fun MainActivity.checkForUpdates() {
    Toast.makeText(applicationContext, "Prüfe auf Updates...", Toast.LENGTH_SHORT).show()
    updateManager.check(currentVersionCode = 14, isManualCheck = true) { msg ->
        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
    }
}
