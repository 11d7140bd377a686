/*
 * Lists the ways audio output is chosen, from automatic to one device.
 */
package com.alvodex.ojtranslator.core.audio

/**
 * Audio output selection mode.
 */
enum class AudioOutputMode {
    AUTO,
    PHONE_SPEAKER,
    BLUETOOTH,
    SPECIFIC_DEVICE
}
