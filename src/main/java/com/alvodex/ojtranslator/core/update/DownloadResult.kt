/*
 * Outcomes of an APK download: the saved file, a failure with optional cause, or differing
 * expected and actual checksums.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File

sealed class DownloadResult {
    data class Success(val apkFile: File) : DownloadResult()
    data class Error(val message: String, val cause: Throwable? = null) : DownloadResult()
    data class ChecksumMismatch(val expected: String, val actual: String) : DownloadResult()
}
