/*
 * Models the microphone in use as a closed set of states, each with a display name. Only the DJI
 * state sets isPreferred to true. The three external states carry their AudioDeviceInfo and use a
 * fixed name when productName is null.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

sealed class AudioInputDeviceState {
    abstract val displayName: String
    open val isPreferred: Boolean = false
    open val deviceInfo: AudioDeviceInfo? = null

    /**
     * The internal microphone has no device, so deviceInfo stays null.
     */
    object InternalMic : AudioInputDeviceState() {
        override val displayName: String = "Internes Mikrofon"
        override val isPreferred: Boolean = false
    }

    data class DjiMicLocked(
        override val deviceInfo: AudioDeviceInfo
    ) : AudioInputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "DJI Mic (USB)"
        override val isPreferred: Boolean = true
    }

    data class BluetoothMicActive(
        override val deviceInfo: AudioDeviceInfo
    ) : AudioInputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "Bluetooth Mikrofon"
    }

    data class ExternalMicActive(
        override val deviceInfo: AudioDeviceInfo
    ) : AudioInputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "Externes Mikrofon"
    }
}
