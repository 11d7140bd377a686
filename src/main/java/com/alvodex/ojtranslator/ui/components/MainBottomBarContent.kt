/*
 * The bottom bar's session controls: Start while idle; Pause or Resume and Stop while translating.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState

/**
 * Chooses its buttons from two flags of uiState. isTranslating decides between a single Start
 * button and the pause/stop pair. isPaused matters only while translating.
 */
@Composable
fun MainBottomBarContent(
    uiState: TranslationUiState,
    onStartTranslation: () -> Unit,
    onResumeListening: () -> Unit,
    onPauseListening: () -> Unit,
    onStopTranslation: () -> Unit,
) {
    // spacedBy with CenterHorizontally puts 12 dp between the buttons and centres the group in the
    // row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
    ) {
        if (!uiState.isTranslating) {
            // Start is the only child and fills the whole row width.
            Button(onClick = onStartTranslation, modifier = Modifier.fillMaxWidth()) {
                ButtonLabel(Icons.Default.Mic, "Start")
            }
        } else {
            // One button toggles: its click handler and its label both come from isPaused in the
            // same recomposition. While paused it calls onResumeListening and reads "Fortsetzen";
            // otherwise it calls onPauseListening and reads "Pause".
            FilledTonalButton(
                onClick = if (uiState.isPaused) onResumeListening else onPauseListening,
                modifier = Modifier.weight(1f),
            ) {
                if (uiState.isPaused) ButtonLabel(Icons.Default.PlayArrow, "Fortsetzen") else ButtonLabel(Icons.Default.Pause, "Pause")
            }
            // The stop button takes the theme's error colour as its container colour.
            Button(
                onClick = onStopTranslation,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                ButtonLabel(Icons.Default.Stop, "Stopp")
            }
        }
    }
}

/**
 * Emits an icon, a 6 dp gap and the text into the calling button's content row. The icon has no
 * contentDescription because the text beside it already names the action.
 */
@Composable
private fun ButtonLabel(icon: ImageVector, text: String) {
    Icon(icon, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text(text)
}
