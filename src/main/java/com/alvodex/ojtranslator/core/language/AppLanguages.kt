/*
 * The languages the app offers, each with its Locale, menu label and, where one is bundled, the
 * asset directory of its streaming STT model. A language without its own model is recognized with
 * the default source language's model.
 */
package com.alvodex.ojtranslator.core.language

import java.util.Locale

enum class AppLanguages(val locale: Locale, val label: String, val sttModelDir: String?) {
    GERMAN(Locale.GERMAN, "Deutsch", "stt-de"),
    ENGLISH(Locale.ENGLISH, "English", "stt-en"),
    FRENCH(Locale.FRENCH, "Français", null),
    SPANISH(Locale("es"), "Español", null),
    ITALIAN(Locale.ITALIAN, "Italiano", null);

    companion object {
        val DEFAULT_SOURCE = GERMAN

        fun getSttModelDirForLanguage(code: String): String =
            entries.firstOrNull { it.locale.language == code }?.sttModelDir ?: checkNotNull(DEFAULT_SOURCE.sttModelDir)

        fun asDropdownItems(): List<Pair<Locale, String>> = entries.map { it.locale to it.label }
    }
}
