/*
 * Draws the title of one language entry, in bold and the primary colour when its Locale is the
 * current target.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

@Composable
internal fun LanguageMenuItemTitle(item: AppDropdownItem<Locale>, targetLanguage: Locale) {
    // Locale equality compares language, country and variant, so de and de_CH do not match.
    val selected = item.value == targetLanguage
    Text(
        text = item.title,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
