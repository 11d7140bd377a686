/*
 * The app's status mark in the top bar: a ring around a dot that pulses while a translation runs.
 * The ring is drawn in the primary colour with a custom Gemini key, otherwise in the outline colour.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Draws a ring of containerSize dp with a filled dot of half that size inside. While isActive, the
 * dot's scale moves back and forth between 0.7 and 1.0; otherwise it stays at 0.7.
 */
@Composable
fun OneJourneyThrobber(isActive: Boolean, containerSize: Int, hasCustomApiKey: Boolean) {
    // The infinite transition exists only while isActive is true. Switching isActive adds or
    // removes it from the composition, so the pulse starts again from 0.7 each time it becomes
    // active.
    val pulse = if (isActive) {
        // tween(700) with Reverse means 700 ms growing from 0.7 to 1.0, then 700 ms shrinking
        // back, so one full pulse takes 1.4 s.
        rememberInfiniteTransition(label = "throbber").animateFloat(
            initialValue = 0.7f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else {
        0.7f
    }
    val ringColor = if (hasCustomApiKey) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // The semantics block gives screen readers a state text in place of the drawn shapes.
    Box(
        modifier = Modifier
            .size(containerSize.dp)
            .border(2.dp, ringColor, CircleShape)
            .semantics { contentDescription = if (isActive) "Übersetzung aktiv" else "Bereit" },
        contentAlignment = Alignment.Center,
    ) {
        // containerSize / 2 is integer division, so 25 gives a 12 dp dot. scale changes only the
        // drawing, not the layout size: at 0.7 a 12 dp dot is drawn at about 8.4 dp.
        Surface(
            modifier = Modifier.size((containerSize / 2).dp).scale(pulse),
            shape = CircleShape,
            color = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        ) {}
    }
}
