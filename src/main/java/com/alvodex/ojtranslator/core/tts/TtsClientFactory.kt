/*
 * Supplies a TtsClient without the caller building the platform engine; DefaultTtsClientFactory is
 * one implementation.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.speech.tts.TextToSpeech

/** Creates a [TtsClient] that reports initialization to the given listener. */
fun interface TtsClientFactory {
    fun create(context: Context, listener: TextToSpeech.OnInitListener): TtsClient
}
