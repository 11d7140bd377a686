/*
 * Holds one release's metadata; apkUrl and sha256 feed the download and checksum check.
 */
package com.alvodex.ojtranslator.core.update

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val releaseDate: String,
    val apkUrl: String,
    val sha256: String,
    val fileSizeBytes: Long,
    val releaseNotes: String
)
