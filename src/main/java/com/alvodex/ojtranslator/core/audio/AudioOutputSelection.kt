package com.alvodex.ojtranslator.core.audio

/**
 * Selected audio output mode and, optionally, a specific device.
 */
data class AudioOutputSelection(
    val mode: AudioOutputMode = AudioOutputMode.AUTO,
    val selectedDeviceId: Int? = null,
    val selectedDeviceName: String? = null
)
