/*
 * A modal dialog showing a fixed version string and a short description, with a button that hands
 * the update check to the caller.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** About the app, with the manual update check. */
@Composable
fun AboutDialog(onDismiss: () -> Unit, onCheckForUpdates: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("OJ TRANSLATOR") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version 1.4 (14)")
                Text("Spracherkennung auf dem Gerät, Übersetzung offline oder mit Gemini/DeepL, Sprachausgabe – im Zuhör- und im Gesprächsmodus.")
                // The button only calls onCheckForUpdates and leaves the dialog open; the close
                // button, like an outside tap or back, goes to onDismiss.
                Button(onClick = onCheckForUpdates) { Text("Nach Updates suchen") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen") } },
    )
}
