/*
 * The listening mode's feed: each finished utterance with its original, translation, time and a
 * replay icon, then the interim line of the utterance being recognized.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvodex.ojtranslator.core.orchestrator.UtteranceItem
import com.alvodex.ojtranslator.core.translation.TranslationSource

/**
 * Returns one of two layouts. With no finished items and no interim line, it shows a centred hint.
 * Otherwise it shows a lazy list of history cards, then the optional italic interim line, and
 * scrolls to the newest entry.
 */
@Composable
fun ConversationFeed(
    history: List<UtteranceItem>,
    activeInterim: UtteranceItem?,
    onReplayUtterance: (UtteranceItem) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
) {
    val listState = rememberLazyListState()
    // count is one entry per history item plus one for the interim line if it is present; for
    // example, 3 finished utterances plus an interim give 4, so the last index is 3.
    val count = history.size + if (activeInterim != null) 1 else 0
    // The effect restarts only when count changes. An interim line whose text grows does not
    // scroll again. When the interim becomes a history item, 3+1 turns into 4+0, count stays 4,
    // and there is no new scroll.
    LaunchedEffect(count) { if (count > 0) listState.animateScrollToItem(count - 1) }
    // Early return: the empty hint uses modifier with fillMaxSize and ignores contentPadding.
    // listState is still remembered above, so the list keeps its state once entries arrive.
    if (count == 0) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Noch keine Übersetzungen. Tippe auf Start.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn(modifier, state = listState, contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by item.id keeps each card's identity as items are added. Ids must be unique
        // within history and must differ from the "interim" key, because LazyColumn rejects
        // duplicate keys.
        items(history, key = { it.id }) { item ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the text column all width left over after the replay
                    // button, so long texts wrap instead of pushing the icon out of the card.
                    Column(Modifier.weight(1f)) {
                        Text(item.originalText, style = MaterialTheme.typography.bodyMedium)
                        Text(item.translatedText, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
                        // The footer joins the item's time and the translator tag from sourceLabel
                        // with a middle dot.
                        Text(
                            "${item.formattedTime} · ${sourceLabel(item.translationSource)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The whole item is passed back to the caller; playback happens outside this
                    // composable.
                    IconButton(onClick = { onReplayUtterance(item) }) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Audio abspielen")
                    }
                }
            }
        }
        // The interim entry shows only the original text, with no translation, time or replay
        // button.
        if (activeInterim != null) {
            item(key = "interim") {
                Text(
                    activeInterim.originalText,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Which translator answered, as the feed shows it. */
internal fun sourceLabel(source: TranslationSource?): String = when (source) {
    // Both a null source and NONE show a dash, so an item without a known translator still gets a
    // footer.
    TranslationSource.CLOUD_GEMINI -> "Gemini"
    TranslationSource.CLOUD_DEEPL -> "DeepL"
    TranslationSource.OFFLINE_MLKIT -> "Offline"
    TranslationSource.NONE, null -> "–"
}
