/*
 * Models the current audio output as a closed set of states: three variants wrap a platform
 * AudioDeviceInfo and show its product name or a fixed fallback label, while PhoneSpeaker is a
 * singleton with no device. Only the first two variants report isA2dpOrPreferred as true.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

sealed class AudioOutputDeviceState {
    abstract val displayName: String
    open val isA2dpOrPreferred: Boolean = false
    /**
     * Stays null only for PhoneSpeaker, which keeps this base default.
     */
    open val deviceInfo: AudioDeviceInfo? = null

    data class SamsungBudsConnected(override val deviceInfo: AudioDeviceInfo) : AudioOutputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "Galaxy Buds"
        override val isA2dpOrPreferred: Boolean = true
    }

    data class BluetoothAudioConnected(override val deviceInfo: AudioDeviceInfo) : AudioOutputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "Bluetooth Audio"
        override val isA2dpOrPreferred: Boolean = true
    }

    data class ExternalAudioConnected(override val deviceInfo: AudioDeviceInfo) : AudioOutputDeviceState() {
        override val displayName: String = deviceInfo.productName?.toString() ?: "Audio-Ausgang"
    }

    object PhoneSpeaker : AudioOutputDeviceState() {
        override val displayName: String = "Telefon-Lautsprecher"
    }
}
