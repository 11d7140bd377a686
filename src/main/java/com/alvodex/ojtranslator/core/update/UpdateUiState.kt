/*
 * Lists every state the update screen can show; Available, Downloading and ReadyToInstall carry
 * the UpdateInfo, while Error holds only a message.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File

sealed class UpdateUiState {
    object Idle : UpdateUiState()
    object Checking : UpdateUiState()
    data class Available(val info: UpdateInfo) : UpdateUiState()
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateUiState()
    data class ReadyToInstall(val info: UpdateInfo, val apkFile: File) : UpdateUiState()
    data class Error(val message: String) : UpdateUiState()
}
