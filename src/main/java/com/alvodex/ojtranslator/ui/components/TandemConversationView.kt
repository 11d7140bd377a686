/*
 * Renders a two-person conversation as two stacked panes of equal height: the upper one for
 * SPEAKER_B in the target language, the lower one for SPEAKER_A in the source language.
 * TandemConversationView splits uiState.conversationHistory by speaker. It hands each slice,
 * together with that speaker's interim utterance and level reading, to TandemSpeakerPane. Each
 * pane keeps its own scroll state and auto-scrolls to its newest entry. It shows finished
 * utterances as TandemBubbleCard items and draws a three-bar TandemVoicePillVisualizer from its
 * dBFS value. The only local state is the flip flag, which rotates the upper pane by 180 degrees,
 * and replay clicks go back out through onReplayAudio.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvodex.ojtranslator.core.orchestrator.TranslationUiState
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.stt.SpeakerId
import com.alvodex.ojtranslator.core.tts.TtsVoicePreference
import com.alvodex.ojtranslator.core.util.ClipboardUtils
import com.alvodex.ojtranslator.ui.theme.botanicalPrimary
import com.alvodex.ojtranslator.ui.theme.botanicalPrimaryContainer
import com.alvodex.ojtranslator.ui.theme.terracottaContainer
import com.alvodex.ojtranslator.ui.theme.terracottaPrimary
import java.util.Locale

/**
 * Both panes read the same uiState, and a pane counts as active only when activeSpeaker names it
 * while translation is running and not paused. Because activeSpeaker is compared against two
 * different values, at most one pane can be active at a time.
 */
@Composable
fun TandemConversationView(
    uiState: TranslationUiState,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier,
    onSpeakerAVoiceChange: (TtsVoicePreference) -> Unit = {},
    onSpeakerBVoiceChange: (TtsVoicePreference) -> Unit = {}
) {
    // Partner-flip state (dreht das obere Feld fuer Sprecher B um 180 Grad)
    var isPartnerFlipped by remember { mutableStateOf(false) }

    // Getrennte Listen fuer die beiden Sprecher-Felder filtern
    val speakerAUtterances = remember(uiState.conversationHistory) {
        // remember is keyed on the history list, so the filter reruns only when
        // conversationHistory changes by equals. Recompositions caused by level or interim updates
        // reuse the result, and the result keeps the history's order.
        uiState.conversationHistory.filter { it.speaker == SpeakerId.SPEAKER_A }
    }
    val speakerBUtterances = remember(uiState.conversationHistory) {
        // Any entry whose speaker is neither SPEAKER_A nor SPEAKER_B lands in neither list and is
        // not shown in this view.
        uiState.conversationHistory.filter { it.speaker == SpeakerId.SPEAKER_B }
    }

    // The fixed-height divider and the two 8 dp gaps are measured first, and the two children
    // weighted 1f each then split the remaining height evenly.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // =========================================================================
        // OBERES FELD: SPRECHER B (Partner / Gegenueber)
        // =========================================================================
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .rotate(if (isPartnerFlipped) 180f else 0f)
        ) {
            // The flip button is passed only to this pane, so the toggle rotates the pane it sits
            // in. After a flip, the button itself is drawn upside down in the opposite corner of
            // the pane.
            TandemSpeakerPane(
                title = "Sprecher B",
                language = uiState.targetLanguage,
                accentColor = terracottaPrimary,
                containerColor = terracottaContainer,
                dbfs = uiState.speakerRightDbfs,
                isActive = uiState.activeSpeaker == SpeakerId.SPEAKER_B && uiState.isTranslating && !uiState.isPaused,
                history = speakerBUtterances,
                activeInterim = uiState.speakerBInterimUtterance,
                onReplayAudio = onReplayAudio,
                modifier = Modifier.fillMaxSize(),
                actionSlot = {
                    SpeakerVoiceMenu("Sprecher B", uiState.speakerBVoicePreference, terracottaPrimary, onSpeakerBVoiceChange)
                    IconButton(
                        onClick = { isPartnerFlipped = !isPartnerFlipped },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // The 14 dp glyph sits inside a 32 dp button, so the touch area stays
                        // larger than the visible icon.
                        Icon(
                            imageVector = Icons.Default.SyncAlt,
                            contentDescription = "Ansicht fuer Partner drehen",
                            tint = terracottaPrimary.copy(alpha = 0.8f),
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
            )
        }

        // Elegante Trennlinie in der Mitte
        HorizontalDivider(
            thickness = 0.8.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
        )

        // =========================================================================
        // UNTERES FELD: SPRECHER A (Nutzer / Sie selbst)
        // =========================================================================
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // No actionSlot is passed here, so the lower pane shows no flip control and is never
            // rotated.
            TandemSpeakerPane(
                title = "Sprecher A",
                language = uiState.sourceLanguage,
                accentColor = botanicalPrimary,
                containerColor = botanicalPrimaryContainer,
                dbfs = uiState.speakerLeftDbfs,
                isActive = uiState.activeSpeaker == SpeakerId.SPEAKER_A && uiState.isTranslating && !uiState.isPaused,
                history = speakerAUtterances,
                activeInterim = uiState.speakerAInterimUtterance,
                onReplayAudio = onReplayAudio,
                modifier = Modifier.fillMaxSize(),
                actionSlot = {
                    SpeakerVoiceMenu("Sprecher A", uiState.speakerAVoicePreference, botanicalPrimary, onSpeakerAVoiceChange)
                }
            )
        }
    }
}

/**
 * Draws one speaker's card: a header row with the label, activity dot, level bars and optional
 * action, then either a placeholder or a scrolling list of finished bubbles ending with the
 * interim line.
 */
@Composable
private fun TandemSpeakerPane(
    title: String,
    language: Locale,
    accentColor: Color,
    containerColor: Color,
    dbfs: Float,
    isActive: Boolean,
    history: List<UtteranceItem>,
    activeInterim: UtteranceItem?,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier,
    actionSlot: @Composable (() -> Unit)? = null
) {
    // The list state is remembered per pane, so the two panes scroll independently and keep their
    // positions across recompositions.
    val listState = rememberLazyListState()

    // Automatisches Beim-Ende-Bleiben / Scrollen
    LaunchedEffect(history.size, activeInterim) {
        // The interim entry counts as one extra row because it is appended after the history
        // items. Example: 4 history items plus an interim give itemCount 5 and a scroll to index
        // 4, the interim row; if the interim is then dropped and a fifth history item arrives, the
        // target is still index 4, which now holds the new bubble.
        val itemCount = history.size + (if (activeInterim != null) 1 else 0)
        // With nothing to show, the placeholder branch is composed instead of the list, and index
        // -1 would be invalid, so the scroll is skipped.
        if (itemCount > 0) {
            // A change in either key cancels the running effect, so a scroll still animating is
            // abandoned and a new one starts toward the new last index.
            listState.animateScrollToItem(itemCount - 1)
        }
    }

    val speakerCardBg = MaterialTheme.colorScheme.surface
    // Active panes get a thicker border in the accent color and inactive ones a faint thin
    // outline, so the border alone shows which speaker is live.
    val speakerBorderWidth = if (isActive) 1.5.dp else 0.8.dp
    val speakerBorderColor = if (isActive) accentColor else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = speakerCardBg,
        border = BorderStroke(speakerBorderWidth, speakerBorderColor)
    ) {
        // The padding sits inside the Surface border, so all content keeps 12 dp of clearance from
        // the rounded edge.
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            // Kopfzeile mit Sprecher-ID und Puls-Indikator
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = containerColor.copy(alpha = 0.7f)
                    ) {
                        // displayLanguage names the language in the device's default locale, so
                        // the label follows the phone's language setting rather than the pane's
                        // language.
                        Text(
                            text = "$title · ${language.displayLanguage}",
                            style = MaterialTheme.typography.labelMedium,
                            color = accentColor,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }

                    // The filled dot appears only while the pane is active, giving a second cue
                    // besides the border.
                    if (isActive) {
                        Surface(
                            shape = CircleShape,
                            color = accentColor
                        ) {
                            // The empty 6 dp Box is what gives the circular Surface its size.
                            Box(modifier = Modifier.size(6.dp))
                        }
                    }
                }

                // Voice Pill Visualizer kompakt
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The level is passed even when the pane is inactive; the visualizer then
                    // ignores it and shows its idle shape.
                    TandemVoicePillVisualizer(
                        dbfs = dbfs,
                        isActive = isActive,
                        accentColor = accentColor
                    )

                    // This is null for the lower pane, so nothing is drawn after the bars there.
                    actionSlot?.invoke()
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Chat-Historie-Bereich
            if (history.isEmpty() && activeInterim == null) {
                // The placeholder is shown only when there is neither a finished item nor an
                // interim one. As soon as either exists, the list takes over and the auto-scroll
                // effect has a valid target.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Warte auf Aeusserungen von $title...",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        fontStyle = FontStyle.Italic
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys tie each bubble to its item id, so composition state and scroll
                    // position follow items rather than positions. Ids must be unique within a
                    // pane, because LazyColumn rejects duplicate keys.
                    items(
                        count = history.size,
                        key = { history[it].id }
                    ) { index ->
                        TandemBubbleCard(
                            item = history[index],
                            accentColor = accentColor,
                            onReplayAudio = onReplayAudio
                        )
                    }

                    // Laufende Zwischenerkennung als eigener Eintrag am Listenende
                    if (activeInterim != null) {
                        // The key includes the pane title so it differs from the other pane's
                        // interim key and stays stable while the interim text changes. It must not
                        // equal any history item id in the same list.
                        item(key = "interim_$title") {
                            // Only the interim item's originalText is shown, in italics, with no
                            // translation, timestamp or action buttons.
                            Text(
                                text = activeInterim.originalText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontStyle = FontStyle.Italic,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 8.dp, vertical = 6.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// =========================================================================
// TANDEM BUBBLE CARD (Original & Uebersetzung untereinander)
// =========================================================================
@Composable
private fun TandemBubbleCard(
    item: UtteranceItem,
    accentColor: Color,
    onReplayAudio: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read during composition and captured by the copy click lambda for the
    // clipboard call.
    val context = LocalContext.current

    val cardBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    val borderCol = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)

    val cardShape = RoundedCornerShape(16.dp)

    // The border uses the same shape as the card, so the outline follows the rounded corners.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(0.8.dp, borderCol, cardShape)
            .semantics {
                // Screen readers get both the original and the translation as one description for
                // the whole card.
                contentDescription = "Original: ${item.originalText}. Uebersetzung: ${item.translatedText}"
            },
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
            // Kopf der Blase: Zeitstempel & Tools
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = item.formattedTime,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    fontSize = 10.sp
                )

                // The two icons are made clickable directly rather than wrapped in IconButton, so
                // their touch targets are only their own 16 dp and 14 dp sizes.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Audio Replay Button
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                        contentDescription = "Audio abspielen",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { onReplayAudio(item) },
                        tint = accentColor
                    )

                    // Copy Button
                    Icon(
                        imageVector = Icons.Default.ContentCopy,
                        contentDescription = "Kopieren",
                        modifier = Modifier
                            .size(14.dp)
                            .clickable {
                                // Copies exportableText, which is a separate property from the two
                                // texts displayed. The label and confirmation strings are passed
                                // straight through to ClipboardUtils.
                                ClipboardUtils.copyToClipboard(
                                    context,
                                    "OJ Translator",
                                    item.exportableText,
                                    "In Zwischenablage kopiert"
                                )
                            },
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Oben: Originaltext (Transkription)
            Text(
                text = item.originalText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Unten: Uebersetzter Text
            Text(
                text = item.translatedText,
                style = MaterialTheme.typography.bodyMedium,
                color = accentColor,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// =========================================================================
// VOICE PILL VISUALIZER (KOMPAKT)
// =========================================================================
@Composable
private fun TandemVoicePillVisualizer(
    dbfs: Float,
    isActive: Boolean,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // Levels are mapped linearly from the range -55 to -6 onto 0 to 1, so anything quieter reads
    // as 0 and anything louder as 1.
    val minDb = -55f
    val maxDb = -6f

    val clampedDb = dbfs.coerceIn(minDb, maxDb)
    // Inactive panes always get level 0, so the bars rest in the idle shape whatever dbfs says.
    // Example: an active pane at -30.5 gives (-30.5 + 55) / 49 = 0.5.
    val relativeLevel = if (isActive) {
        ((clampedDb - minDb) / (maxDb - minDb)).coerceIn(0f, 1f)
    } else 0f

    val maxHeight = 16.dp
    val minHeight = 4.dp
    // At or below level 0.05 (about -52.55 dBFS) the bars use this idle height, and the middle bar
    // gets 4 dp more, giving a 5/9/5 dp shape.
    val minHeightPill = 5.dp

    // Above the threshold, each bar grows from 4 dp by its own factor of the 12 dp span. At level
    // 0.5 the targets are 8.2, 10 and 7.6 dp; at level 1 they reach 12.4, 16 and 11.2 dp, all
    // within the 18 dp row.
    val p1Height = if (relativeLevel > 0.05f) minHeight + (maxHeight - minHeight) * relativeLevel * 0.7f else minHeightPill
    val p2Height = if (relativeLevel > 0.05f) minHeight + (maxHeight - minHeight) * relativeLevel * 1.0f else (minHeightPill + 4.dp)
    val p3Height = if (relativeLevel > 0.05f) minHeight + (maxHeight - minHeight) * relativeLevel * 0.6f else minHeightPill

    // Each height springs toward its latest target with a medium bounce, so rapid level changes
    // are smoothed rather than jumping frame by frame.
    val animH1 by animateDpAsState(
        targetValue = p1Height,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "TPillar1"
    )
    val animH2 by animateDpAsState(
        targetValue = p2Height,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "TPillar2"
    )
    val animH3 by animateDpAsState(
        targetValue = p3Height,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "TPillar3"
    )

    // The bars also dim to a faint neutral color when inactive, matching the border change in the
    // pane.
    val barColor = if (isActive) accentColor else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)

    // Three 3 dp bars with two 2.5 dp gaps need 14 dp, which fits the 20 dp width. The bars are
    // centered vertically, so they grow up and down from the middle.
    Row(
        modifier = modifier
            .height(18.dp)
            .width(20.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clip comes before background so the fill takes the rounded 1.5 dp corners, which makes
        // each 3 dp bar pill-shaped.
        Box(modifier = Modifier.width(3.dp).height(animH1).clip(RoundedCornerShape(1.5.dp)).background(barColor))
        Box(modifier = Modifier.width(3.dp).height(animH2).clip(RoundedCornerShape(1.5.dp)).background(barColor))
        Box(modifier = Modifier.width(3.dp).height(animH3).clip(RoundedCornerShape(1.5.dp)).background(barColor))
    }
}

/** The voice a speaker's translations are spoken to them in; the menu lists each preference. */
@Composable
private fun SpeakerVoiceMenu(
    speaker: String,
    current: TtsVoicePreference,
    tint: Color,
    onSelected: (TtsVoicePreference) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Default.RecordVoiceOver,
                contentDescription = "Stimme $speaker: ${voiceLabel(current)}",
                tint = tint,
                modifier = Modifier.size(14.dp)
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            TtsVoicePreference.entries.forEach { preference ->
                DropdownMenuItem(
                    text = { Text(voiceLabel(preference), fontWeight = if (preference == current) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        onSelected(preference)
                        expanded = false
                    }
                )
            }
        }
    }
}
