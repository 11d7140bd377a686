/*
 * Renders the closed face of a target-language picker: the current language name on the left and a
 * small drop-down arrow on the right, spread across the full width. The enabled flag only changes
 * the name's colour, and the arrow keeps the same tint either way.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun TargetLanguageContent(targetName: String, enabled: Boolean) {
    // SpaceBetween pushes the name and the arrow to opposite edges, so the arrow stays flush right
    // even when the name is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = targetName,
            color = if (enabled) {
                MaterialTheme.colorScheme.onSurface
            } else {
                // In the disabled state the name is dimmed to half alpha of onSurfaceVariant
                // rather than hidden.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            },
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = "Zielsprache auswählen",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
