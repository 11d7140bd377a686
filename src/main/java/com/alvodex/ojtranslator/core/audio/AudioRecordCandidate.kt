package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

/**
 * Describes a single [android.media.AudioRecord] configuration to try.
 */
internal data class AudioRecordCandidate(
    val sampleRate: Int,
    val channelMask: Int,
    val channelCount: Int,
    val audioSource: Int,
    val targetDevice: AudioDeviceInfo?,
    val description: String
)
