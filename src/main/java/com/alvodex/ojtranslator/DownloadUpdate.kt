/*
 * Starts downloading the given update through the activity's shared update manager.
 */
package com.alvodex.ojtranslator

import com.alvodex.ojtranslator.core.update.UpdateInfo

internal suspend fun MainActivity.downloadUpdate(info: UpdateInfo) {
    updateManager.startDownload(applicationContext, info)
}
