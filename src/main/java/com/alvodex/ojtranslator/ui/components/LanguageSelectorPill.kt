/*
 * Draws two stateless pill controls for a translation screen: one shows the source and target
 * languages as tappable chips, each with a dropdown menu, and a swap button between them; the
 * other switches between a listening mode and a conversation mode. Neither control stores the
 * chosen values. The caller passes the current values in, receives choices through callbacks, and
 * must recompose with the new values before the pills show them. The only local state is whether
 * each language menu is open. The enabled flag dims every part and blocks clicks and menus.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The languages list supplies both the menu entries and the chip labels. The current source and
 * target locales do not have to appear in it.
 */
@Composable
fun LanguageSelectorPill(
    sourceLanguage: Locale,
    targetLanguage: Locale,
    languages: List<AppDropdownItem<Locale>>,
    onSourceSelected: (Locale) -> Unit,
    onTargetSelected: (Locale) -> Unit,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Each menu has its own remembered flag, so opening one never opens the other. The flags
    // survive recomposition but reset to closed if the pill leaves the composition.
    var sourceExpanded by remember { mutableStateOf(false) }
    var targetExpanded by remember { mutableStateOf(false) }
    
    // The label comes from the first list entry whose value equals the locale, so with duplicates
    // the first title wins. Locale equality also compares country and variant. For example,
    // Locale("de", "CH") does not match an entry for Locale("de"), so it falls back to
    // displayLanguage, which gives only the language name in the device's default locale.
    val sourceName = languages.find { it.value == sourceLanguage }?.title 
        ?: sourceLanguage.displayLanguage
    // The target label is resolved the same way as the source label, including the fallback.
    val targetName = languages.find { it.value == targetLanguage }?.title 
        ?: targetLanguage.displayLanguage

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics {
                // A single description covers the whole pill and names both languages in order
                // ("language selection: source to target"), so a screen reader announces the pair
                // together.
                contentDescription = "Sprachauswahl: $sourceName nach $targetName"
            },
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
        )
    ) {
        // The two weighted boxes split the width left over after the fixed swap button. Inside a
        // 300dp pill, 12dp of padding and the 42dp button leave 246dp, so each chip gets 123dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Source Language Dropdown
            Box(modifier = Modifier.weight(1f)) {
                // The clip comes before clickable so the ripple follows the rounded chip shape. A
                // tap only sets the open flag. The menu itself is anchored to the surrounding Box.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(enabled = enabled) { sourceExpanded = true },
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.95f else 0.5f),
                    shadowElevation = if (enabled) 1.dp else 0.dp
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The text is limited to one line with an ellipsis so that long language
                        // names get cut off and never grow the chip past its fixed 36dp height.
                        Text(
                            text = sourceName,
                            modifier = Modifier.padding(horizontal = 12.dp),
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f)
                        )
                    }
                }

                // The menu shows only while the flag is set and the pill is enabled. Dismissing
                // it, by tapping outside or pressing back, clears the flag.
                DropdownMenu(
                    expanded = sourceExpanded && enabled,
                    onDismissRequest = { sourceExpanded = false }
                ) {
                    // Every entry is listed in the order given, and a check mark appears on the
                    // one equal to the current source. A tap reports the value first and then
                    // closes the menu. The selection itself only changes when the caller passes a
                    // new sourceLanguage.
                    languages.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title) },
                            onClick = {
                                onSourceSelected(item.value)
                                sourceExpanded = false
                            },
                            trailingIcon = if (item.value == sourceLanguage) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else null
                        )
                    }
                }
            }

            // Swap Button
            IconButton(
                onClick = onSwap,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(34.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = if (enabled) 0.7f else 0.3f),
                        shape = CircleShape
                    ),
                enabled = enabled
            ) {
                // Tapping the button forwards straight to onSwap, and the pill exchanges nothing
                // itself. The labels only swap once the caller recomposes with the locales
                // exchanged. Because the IconButton is disabled along with the pill, onSwap cannot
                // fire while the pill is disabled.
                Icon(
                    imageVector = Icons.Default.SwapHoriz,
                    contentDescription = "Sprachen tauschen",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = if (enabled) 1f else 0.5f)
                )
            }

            // Target Language Dropdown
            Box(modifier = Modifier.weight(1f)) {
                // The target chip mirrors the source chip, but a tap sets only targetExpanded.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable(enabled = enabled) { targetExpanded = true },
                    shape = RoundedCornerShape(18.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.95f else 0.5f),
                    shadowElevation = if (enabled) 1.dp else 0.dp
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The same one-line ellipsis rule keeps the target chip at its fixed
                        // height.
                        Text(
                            text = targetName,
                            modifier = Modifier.padding(horizontal = 12.dp),
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f)
                        )
                    }
                }

                // This menu is gated by targetExpanded together with enabled, just like the source
                // menu.
                DropdownMenu(
                    expanded = targetExpanded && enabled,
                    onDismissRequest = { targetExpanded = false }
                ) {
                    // The check mark here follows targetLanguage. A tap reports the value through
                    // onTargetSelected and then closes the menu.
                    languages.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.title) },
                            onClick = {
                                onTargetSelected(item.value)
                                targetExpanded = false
                            },
                            trailingIcon = if (item.value == targetLanguage) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else null
                        )
                    }
                }
            }
        }
    }
}

/**
 * A two-segment toggle. The Boolean means true for conversation mode and false for listening mode,
 * and that same value is what onModeSelected receives.
 */
@Composable
fun ModeSelectorPill(
    isConversationalMode: Boolean,
    onModeSelected: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Surface(
        modifier = modifier.height(36.dp)
            .semantics {
                // The description announces the active mode rather than the available actions
                // ("conversation mode active" or "listening mode active"), so it changes whenever
                // the caller flips isConversationalMode.
                contentDescription = if (isConversationalMode) {
                    "Gesprächsmodus aktiv"
                } else {
                    "Zuhörmodus aktiv"
                }
            },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    ) {
        // The selected segment gets the surface color and a 1dp shadow, while the other stays
        // transparent. Which one is highlighted depends only on isConversationalMode.
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Listening Mode Button
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = enabled) { onModeSelected(false) },
                shape = RoundedCornerShape(16.dp),
                color = if (!isConversationalMode) MaterialTheme.colorScheme.surface else Color.Transparent,
                shadowElevation = if (!isConversationalMode) 1.dp else 0.dp
            ) {
                // Tapping the listening segment always reports false, even when listening is
                // already active, so the callback can receive the value it already has.
                Text(
                    text = "Zuhören",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (!isConversationalMode) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Conversational Mode Button
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(enabled = enabled) { onModeSelected(true) },
                shape = RoundedCornerShape(16.dp),
                color = if (isConversationalMode) MaterialTheme.colorScheme.surface else Color.Transparent,
                shadowElevation = if (isConversationalMode) 1.dp else 0.dp
            ) {
                // The conversation segment mirrors the listening one: it reports true on every tap
                // and uses the stronger text color when active.
                Text(
                    text = "Gespräch",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isConversationalMode) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
