package com.alvodex.ojtranslator.core.update

import java.io.File

/** Downloads an update APK to a file and checks it against the manifest's SHA-256. */
interface ApkDownloader {
    suspend fun downloadApk(
        url: String,
        expectedSha256: String,
        targetFile: File,
        onProgress: (Float) -> Unit
    ): DownloadResult
}
