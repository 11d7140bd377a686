/*
 * Tells whether a device records sound or plays it back.
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioDirection { INPUT, OUTPUT }
