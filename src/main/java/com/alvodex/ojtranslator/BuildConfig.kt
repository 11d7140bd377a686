/*
 * Build-time values that the Android build would generate. No Gemini key ships with the app.
 */
package com.alvodex.ojtranslator

object BuildConfig {
    const val GEMINI_API_KEY = ""
}
