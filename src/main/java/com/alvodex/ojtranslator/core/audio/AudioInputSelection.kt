/*
 * Holds the chosen mode and an optional device id and name.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioInputSelection(
    val mode: AudioInputMode = AudioInputMode.AUTO,
    val selectedDeviceId: Int? = null,
    val selectedDeviceName: String? = null
)
