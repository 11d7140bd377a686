/*
 * A minimal key-value contract for TranslationPreferences: string and long getters with
 * caller-supplied defaults, and matching setters, putString accepting null.
 */
package com.alvodex.ojtranslator.core.translation

/** Key-value store behind TranslationPreferences. */
interface TranslationStorage {
    fun getString(key: String, defaultValue: String?): String?
    fun getLong(key: String, defaultValue: Long): Long
    fun putString(key: String, value: String?)
    fun putLong(key: String, value: Long)
}
