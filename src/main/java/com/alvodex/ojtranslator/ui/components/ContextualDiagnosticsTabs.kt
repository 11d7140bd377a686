/*
 * The diagnostics panel: live capture diagnostics and the last spoken utterance's latencies. A
 * value the app has not measured yet is shown as unavailable.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.audio.AudioCaptureDiagnostics
import com.alvodex.ojtranslator.core.orchestrator.LatencyDiagnostics

@Composable
fun ContextualDiagnosticsTabs(captureDiagnostics: AudioCaptureDiagnostics, latencyDiagnostics: LatencyDiagnostics?) {
    // The selected tab index is held only by remember, so it starts at 0 (the capture tab) each
    // time this card enters composition and is not kept across configuration changes.
    var tab by remember { mutableIntStateOf(0) }
    Card(Modifier.fillMaxWidth()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Aufnahme") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Latenz") })
        }
        Column(Modifier.padding(12.dp)) {
            // Only indices 0 and 1 can be set by the tabs; any other value would fall through to
            // the latency branch.
            if (tab == 0) {
                with(captureDiagnostics) {
                    DiagnosticRow("Status", status)
                    DiagnosticRow("Abtastrate", "$sampleRate Hz")
                    DiagnosticRow("Kanäle", channelCount.toString())
                    DiagnosticRow("Route", routeName)
                    // String.format uses the default locale, so -23.46 is shown as "-23.5" or,
                    // under a German locale, as "-23,5".
                    DiagnosticRow("Pegel", "${"%.1f".format(levelDbfs)} dBFS")
                    DiagnosticRow("Signal", if (signalDetected) "erkannt" else "keins")
                    DiagnosticRow("Konfiguration", activeCandidateDescription)
                }
            } else if (latencyDiagnostics == null) {
                // The null check is made only when the latency tab is open; the capture tab works
                // the same whether or not a latency value exists.
                Text("Noch keine Äußerung gemessen – nicht verfügbar")
            } else {
                with(latencyDiagnostics) {
                    // The four figures are shown as they arrive; the total is not worked out here
                    // from the three stage values.
                    DiagnosticRow("Erkennung", "$sttLatencyMs ms")
                    DiagnosticRow("Übersetzung", "$translationLatencyMs ms")
                    DiagnosticRow("Sprachausgabe", "$ttsLatencyMs ms")
                    DiagnosticRow("Gesamt", "$endToEndLatencyMs ms")
                }
            }
        }
    }
}

/**
 * Shows one full-width line with the label in semi-bold and a colon, followed by the value, both
 * in bodySmall.
 */
@Composable
private fun DiagnosticRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text("$label: ", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}
