/*
 * Shows an available update (version, date, notes, size) with install and dismiss, the download's
 * progress, and errors. Idle and Checking show nothing.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.update.UpdateInfo
import com.alvodex.ojtranslator.core.update.UpdateUiState

@Composable
fun UpdateDialog(state: UpdateUiState, onInstall: (UpdateInfo) -> Unit, onDismiss: () -> Unit) {
    // Each visible state maps to a title and body pair. For Available the size is bytes divided by
    // 1_048_576 with one decimal in the default locale: 5_242_880 bytes gives "5.0" or "5,0". For
    // Downloading the progress is multiplied by 100 and truncated: 0.457 gives "45 %".
    val (title, body) = when (state) {
        is UpdateUiState.Available -> "Update verfügbar" to state.info.run {
            "Version $versionName ($versionCode) vom $releaseDate\n" +
                "Größe: ${"%.1f".format(fileSizeBytes / 1_048_576.0)} MB\n\n$releaseNotes"
        }
        is UpdateUiState.Downloading -> "Update wird geladen" to "${(state.progress * 100).toInt()} %"
        is UpdateUiState.ReadyToInstall -> "Update bereit" to "Version ${state.info.versionName} wird installiert."
        is UpdateUiState.Error -> "Update fehlgeschlagen" to state.message
        // Idle and Checking return before AlertDialog is called, so nothing is composed; together
        // with the other branches this keeps the when exhaustive.
        UpdateUiState.Idle, UpdateUiState.Checking -> return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(body)
                // Only Downloading gets a bar. It reads the same progress fraction as the
                // percentage text, through a lambda.
                if (state is UpdateUiState.Downloading) LinearProgressIndicator(progress = { state.progress })
            }
        },
        confirmButton = {
            if (state is UpdateUiState.Available) {
                // Install only hands the offered UpdateInfo back to the caller; the dialog starts
                // nothing itself.
                Button(onClick = { onInstall(state.info) }) { Text("Installieren") }
            } else if (state !is UpdateUiState.Downloading) {
                // ReadyToInstall and Error get a close button. Downloading gets no confirm button,
                // so it can only be left through onDismissRequest.
                TextButton(onClick = onDismiss) { Text("Schließen") }
            }
        },
        dismissButton = { if (state is UpdateUiState.Available) TextButton(onClick = onDismiss) { Text("Später") } },
    )
}
