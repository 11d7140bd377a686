/*
 * Builds the production TtsClient, handing the platform engine the application context instead of
 * the context that was passed in.
 */
package com.alvodex.ojtranslator.core.tts

import android.content.Context
import android.speech.tts.TextToSpeech

/** Default [TtsClientFactory]: builds an [AndroidTtsClient] around a newly constructed [TextToSpeech] using the application context. */
object DefaultTtsClientFactory : TtsClientFactory {
    override fun create(context: Context, listener: TextToSpeech.OnInitListener): TtsClient =
        AndroidTtsClient(TextToSpeech(context.applicationContext, listener))
}
