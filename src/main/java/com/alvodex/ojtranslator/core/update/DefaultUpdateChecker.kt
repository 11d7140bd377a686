/*
 * Fetches a JSON update manifest and turns it into an UpdateCheckResult by comparing its
 * versionCode with the installed one. checkForUpdate runs on Dispatchers.IO and gets the body from
 * the injected httpFetcher or from fetchJson. It reads the fields with JSONObject opt-getters and
 * uses the debug APK URL, checksum and size when isDebug is set and those keys exist. Only a
 * strictly newer version is validated further. Every failure, thrown exceptions included, comes
 * back as UpdateCheckResult.Error and is not propagated.
 */
package com.alvodex.ojtranslator.core.update

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A non-null httpFetcher fully replaces the built-in HttpURLConnection request, so the manifest
 * text can be supplied without network access.
 */
class DefaultUpdateChecker(
    private val httpFetcher: (suspend (String) -> String)? = null
) : UpdateChecker {

    override suspend fun checkForUpdate(
        endpointUrl: String,
        currentVersionCode: Int,
        isDebug: Boolean
    ): UpdateCheckResult = withContext(Dispatchers.IO) {
        // The scheme is checked before any request, so a non-HTTPS endpoint yields an Error
        // without opening a connection.
        if (!endpointUrl.startsWith("https://", ignoreCase = true)) {
            return@withContext UpdateCheckResult.Error(
                "Sicherheitsfehler: Update-Prüfung darf ausschliesslich über HTTPS erfolgen."
            )
        }

        try {
            Log.d("UpdateChecker", "Checking for updates at $endpointUrl (local versionCode=$currentVersionCode, isDebug=$isDebug)...")
            // The elvis branch runs only when httpFetcher is null, because invoke returns a
            // non-null String.
            val jsonResponse = httpFetcher?.invoke(endpointUrl) ?: fetchJson(endpointUrl)
            Log.d("UpdateChecker", "Received manifest: $jsonResponse")
            val jsonObject = JSONObject(jsonResponse)

            // A missing or non-numeric versionCode becomes -1, which the check below rejects.
            val remoteVersionCode = jsonObject.optInt("versionCode", -1)
            // "version" wins, "versionName" is read only when "version" is absent, and with
            // neither the name is empty.
            val remoteVersionName = jsonObject.optString("version", jsonObject.optString("versionName", ""))
            val releaseDate = jsonObject.optString("releaseDate", "")
            
            // Wenn im Debug-Modus eine Debug-URL existiert, nutze diese, sonst die normale
            val apkUrl = if (isDebug && jsonObject.has("debugApkUrl") && jsonObject.optString("debugApkUrl").isNotBlank()) {
                jsonObject.optString("debugApkUrl")
            } else {
                jsonObject.optString("apkUrl", "")
            }
            
            // Gleiches für die SHA256 Prüfsumme
            val sha256 = if (isDebug && jsonObject.has("debugSha256") && jsonObject.optString("debugSha256").isNotBlank()) {
                jsonObject.optString("debugSha256")
            } else {
                jsonObject.optString("sha256", "")
            }
            
            // Und für die Dateigröße
            val fileSizeBytes = if (isDebug && jsonObject.has("debugFileSizeBytes")) {
                jsonObject.optLong("debugFileSizeBytes")
            } else {
                // Falls back to "sizeBytes", then to 0 when neither key is present.
                jsonObject.optLong("fileSizeBytes", jsonObject.optLong("sizeBytes", 0L))
            }

            val releaseNotes = jsonObject.optString("releaseNotes", "")

            // Zero and negative codes, including the -1 default, end with an Error before any
            // comparison with the local version.
            if (remoteVersionCode <= 0) {
                Log.w("UpdateChecker", "Invalid remote versionCode: $remoteVersionCode")
                return@withContext UpdateCheckResult.Error("Ungültiger Versionscode im Manifest: $remoteVersionCode")
            }

            Log.d("UpdateChecker", "Version compare: remote=$remoteVersionCode vs local=$currentVersionCode (apkUrl=$apkUrl)")

            // Equal codes count as up to date: remote 12 against local 12 gives NoUpdateAvailable,
            // while 13 against 12 goes on to the URL and checksum checks. Those checks apply only
            // in this branch.
            if (remoteVersionCode > currentVersionCode) {
                if (!apkUrl.startsWith("https://", ignoreCase = true)) {
                    return@withContext UpdateCheckResult.Error(
                        "Sicherheitsfehler: APK-Download-URL muss HTTPS verwenden."
                    )
                }
                if (sha256.isBlank()) {
                    return@withContext UpdateCheckResult.Error("Sicherheitsfehler: Fehlende SHA-256 Prüfsumme im Manifest.")
                }

                val updateInfo = UpdateInfo(
                    versionName = remoteVersionName,
                    versionCode = remoteVersionCode,
                    releaseDate = releaseDate,
                    apkUrl = apkUrl,
                    sha256 = sha256,
                    fileSizeBytes = fileSizeBytes,
                    releaseNotes = releaseNotes
                )
                Log.i("UpdateChecker", "Update available: $remoteVersionName ($remoteVersionCode) [Debug=$isDebug]")
                UpdateCheckResult.UpdateAvailable(updateInfo)
            } else {
                Log.d("UpdateChecker", "App is up to date.")
                UpdateCheckResult.NoUpdateAvailable
            }
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Update check failed: ${e.message}", e)
            UpdateCheckResult.Error("Fehler beim Prüfen auf Aktualisierungen: ${e.message}", e)
        }
    }

    /**
     * Blocking GET that returns the whole body decoded as UTF-8. It must run off the main thread,
     * as checkForUpdate ensures through Dispatchers.IO.
     */
    private fun fetchJson(urlString: String): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            // Connecting and reading each wait at most 10 seconds before HttpURLConnection throws
            // a timeout exception.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = true

            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "OJ_Translator/Android")

            // Reading responseCode sends the request; any status outside 200..299, such as 404,
            // becomes an exception.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IllegalStateException("HTTP error $responseCode from $urlString")
            }

            return connection.inputStream.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }
        } finally {
            // Runs whether reading succeeded or threw.
            connection.disconnect()
        }
    }
}
