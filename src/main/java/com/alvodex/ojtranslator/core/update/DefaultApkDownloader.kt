/*
 * Streams the APK over HTTPS into the target file, reporting progress, and checks its SHA-256
 * against the manifest's. A non-null httpOpener replaces the built-in HttpURLConnection request
 * (it returns the body's length, -1 when unknown, and the body), so tests need no network.
 */
package com.alvodex.ojtranslator.core.update

import android.util.Log
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultApkDownloader(
    private val httpOpener: (suspend (String) -> Pair<Long, InputStream>)? = null
) : ApkDownloader {

    override suspend fun downloadApk(
        url: String,
        expectedSha256: String,
        targetFile: File,
        onProgress: (Float) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        // The scheme is checked first, so a non-HTTPS URL creates no file, opens no connection and
        // yields an Error without an exception.
        if (!url.startsWith("https://", ignoreCase = true)) {
            return@withContext DownloadResult.Error("Sicherheitsfehler: Updates dürfen ausschliesslich über HTTPS geladen werden.")
        }
        try {
            targetFile.parentFile?.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            val (length, body) = httpOpener?.invoke(url) ?: open(url)
            body.use { input ->
                targetFile.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Progress needs a known positive length: with a length of 1,000,000,
                        // after the first 16,384-byte read it is about 0.016. The cap at 1 holds
                        // if the body is longer than announced.
                        if (length > 0) onProgress((done.toFloat() / length).coerceAtMost(1f))
                    }
                }
            }
            onProgress(1f)
            // Each digest byte becomes two lowercase hex digits, 64 characters in all. The
            // expected value is trimmed and compared ignoring case; on mismatch the file is
            // deleted.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                targetFile.delete()
                DownloadResult.ChecksumMismatch(expectedSha256, actual)
            } else {
                DownloadResult.Success(targetFile)
            }
        } catch (e: Exception) {
            // Any exception, from the opener, the stream or the file, ends here: it is logged, the
            // partial file is deleted and an Error is returned.
            Log.e("ApkDownloader", "Download failed: ${e.message}", e)
            targetFile.delete()
            DownloadResult.Error("Download fehlgeschlagen: ${e.message}", e)
        }
    }

    /**
     * Connect and read time out after 10 and 30 seconds; a status outside 2xx disconnects and
     * throws, which downloadApk turns into an Error. contentLengthLong is -1 when the length is
     * unknown.
     */
    private fun open(urlString: String): Pair<Long, InputStream> {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("HTTP error $responseCode from $urlString")
        }
        return connection.contentLengthLong to connection.inputStream
    }
}
