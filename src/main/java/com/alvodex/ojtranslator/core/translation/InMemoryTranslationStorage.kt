/*
 * Keeps string and long settings in two separate in-process maps, so nothing written here outlives
 * the object.
 */
package com.alvodex.ojtranslator.core.translation

class InMemoryTranslationStorage : TranslationStorage {
    private val stringStore = mutableMapOf<String, String?>()
    private val longStore = mutableMapOf<String, Long>()

    override fun getString(key: String, defaultValue: String?): String? {
        // A key stored with a null value also yields defaultValue, because the Elvis operator
        // cannot tell a stored null from a missing key.
        return stringStore[key] ?: defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return longStore[key] ?: defaultValue
    }

    override fun putString(key: String, value: String?) {
        stringStore[key] = value
    }

    override fun putLong(key: String, value: Long) {
        longStore[key] = value
    }
}
