/*
 * Draws the German label for the listening mode option: bold and the primary colour when selected,
 * medium weight and muted otherwise.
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
private fun ListeningModeLabel(listeningSelected: Boolean) {
    // The 14 by 6 dp padding matches ConversationModeLabel, so both mode labels get the same inner
    // spacing.
    Text(
        text = "Zuhören",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = if (listeningSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = if (listeningSelected) FontWeight.Bold else FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}
