/*
 * Fills a language drop-down with one row per item, in list order, and each row's title comes from
 * LanguageMenuItemTitle.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

@Composable
private fun ColumnScope.LanguageMenuItems(
    languages: List<AppDropdownItem<Locale>>,
    targetLanguage: Locale,
    onTargetSelected: (Locale) -> Unit,
    targetExpanded: MutableState<Boolean>,
) {
    // An empty list emits no rows. A click reports the Locale first, then sets the caller-owned
    // expanded flag to false to close the menu.
    languages.forEach { item ->
        DropdownMenuItem(
            text = { LanguageMenuItemTitle(item, targetLanguage) },
            onClick = {
                onTargetSelected(item.value)
                targetExpanded.value = false
            },
        )
    }
}
