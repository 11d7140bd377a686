/*
 * Draws the German label for the conversation mode option, mirroring ListeningModeLabel in
 * padding, colours and typography.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ConversationModeLabel(convSelected: Boolean) {
    // Only convSelected drives the look, and nothing here keeps it exclusive with the listening
    // label.
    Text(
        text = "Gespräch",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (convSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (convSelected) FontWeight.Bold else FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}
