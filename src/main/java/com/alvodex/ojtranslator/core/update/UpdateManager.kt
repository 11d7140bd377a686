/*
 * Runs the update flow as one state machine published through uiState. check moves the state from
 * Checking to Available or back to Idle; startDownload takes an UpdateInfo, streams progress into
 * Downloading, then sets ReadyToInstall and requests installation, or sets Error. Every step
 * overwrites the same flow, and dismiss returns it to Idle.
 */
package com.alvodex.ojtranslator.core.update

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Central coordinator for OTA updates.
 * Manages states and coordinates checking, downloading and installing.
 */
class UpdateManager(
    private val updateChecker: UpdateChecker = DefaultUpdateChecker(),
    private val apkDownloader: ApkDownloader = DefaultApkDownloader(),
    private val appInstaller: AppInstaller = DefaultAppInstaller(),
    private val isDebugBuild: Boolean = false
) {
    /**
     * Only this class writes the state; callers get the read-only view.
     */
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    /**
     * Check if a newer version is available.
     * @param endpointUrl URL to the latest.json
     * @param currentVersionCode Version code of the current app
     * @param isManualCheck Whether the check was triggered by the user manually
     * @param onFeedback Callback for feedback messages on manual checks
     */
    suspend fun check(
        endpointUrl: String = "https://updates.example/latest.json",
        currentVersionCode: Int,
        isManualCheck: Boolean = false,
        onFeedback: ((String) -> Unit)? = null
    ) {
        // Published before the suspending call so observers see activity while it runs.
        _uiState.value = UpdateUiState.Checking
        val result = updateChecker.checkForUpdate(endpointUrl, currentVersionCode, isDebugBuild)
        when (result) {
            is UpdateCheckResult.UpdateAvailable -> {
                _uiState.value = UpdateUiState.Available(result.info)
                // Feedback is sent only for manual checks with a callback; automatic checks change
                // state silently.
                if (isManualCheck && onFeedback != null) {
                    onFeedback("Neue Version ${result.info.versionName} verfügbar!")
                }
            }
            is UpdateCheckResult.NoUpdateAvailable -> {
                _uiState.value = UpdateUiState.Idle
                if (isManualCheck && onFeedback != null) {
                    onFeedback("Sie verwenden bereits die aktuelle Version.")
                }
            }
            is UpdateCheckResult.Error -> {
                // Errors end in Idle like no update, so only the manual feedback text tells them
                // apart.
                _uiState.value = UpdateUiState.Idle
                if (isManualCheck && onFeedback != null) {
                    onFeedback("Server nicht erreichbar oder offline.")
                }
            }
        }
    }

    /**
     * Start downloading the APK.
     */
    suspend fun startDownload(
        context: Context,
        info: UpdateInfo
    ) {
        val cacheDir = File(context.cacheDir, "updates")
        val flavor = if (isDebugBuild) "oj_translator-debug" else "oj_translator"
        // E.g. a release build of versionName 1.2.0, versionCode 12 caches
        // updates/oj_translator-1.2.0-12.apk.
        val targetFile = File(cacheDir, "$flavor-${info.versionName}-${info.versionCode}.apk")

        // Starts at 0f; each progress callback replaces the state with a new Downloading for the
        // same info.
        _uiState.value = UpdateUiState.Downloading(info, 0f)
        val result = apkDownloader.downloadApk(
            url = info.apkUrl,
            expectedSha256 = info.sha256,
            targetFile = targetFile
        ) { progress ->
            _uiState.value = UpdateUiState.Downloading(info, progress)
        }

        when (result) {
            is DownloadResult.Success -> {
                // ReadyToInstall is set before installation is requested and stays the state
                // afterwards, unless the installer fails.
                _uiState.value = UpdateUiState.ReadyToInstall(info, result.apkFile)
                install(context, result.apkFile).onFailure { error ->
                    _uiState.value = UpdateUiState.Error("Installation fehlgeschlagen: ${error.message}")
                }
            }
            is DownloadResult.ChecksumMismatch -> {
                _uiState.value = UpdateUiState.Error("Prüfsummenfehler: Die heruntergeladene Datei ist möglicherweise beschädigt.")
            }
            is DownloadResult.Error -> {
                _uiState.value = UpdateUiState.Error(result.message)
            }
        }
    }

    /**
     * Trigger installation of the APK.
     */
    fun install(context: Context, apkFile: File): Result<Unit> {
        // Delegates directly to the installer and returns its Result without touching uiState.
        return appInstaller.triggerInstall(context, apkFile)
    }

    /**
     * Reset the update state to idle.
     */
    fun dismiss() {
        // Only resets published state; no checker, downloader or installer call.
        _uiState.value = UpdateUiState.Idle
    }
}
