/*
 * Backs TranslationStorage with Android SharedPreferences: reads go straight through, and each
 * write opens and applies its own editor.
 */
package com.alvodex.ojtranslator.core.translation

import android.content.SharedPreferences

class SharedPreferencesTranslationStorage(
    private val prefs: SharedPreferences,
) : TranslationStorage {
    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    override fun putString(key: String, value: String?) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the value, but a crash before the disk write can lose it.
        prefs.edit().putString(key, value).apply()
    }

    override fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
