/*
 * Lists three DeepL formality levels, where DEFAULT is the client's default argument.
 */
package com.alvodex.ojtranslator.core.translation

/**
 * Hoeflichkeitsstufe fuer DeepL-Uebersetzungen.
 */
enum class DeeplFormality {
    DEFAULT,
    PREFER_LESS,
    PREFER_MORE,
}
