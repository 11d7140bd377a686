/*
 * Maps each audio output device state to a display name and a low-latency TTS flag, and writes
 * both into the orchestrator's UI state. It then points the TTS engine at that device. A missing
 * product name falls back to a fixed label.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioOutputDeviceState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AudioOutputStateCollector(
    private val orchestrator: TranslationPipelineOrchestrator,
) : FlowCollector<AudioOutputDeviceState> {
    override suspend fun emit(value: AudioOutputDeviceState) {
        // Both the buds and generic Bluetooth cases set the flag to true, so a Bluetooth device
        // with no product name yields "Bluetooth Audio" and true.
        val (deviceName, supportsLowLatencyTts) = when (value) {
            is AudioOutputDeviceState.SamsungBudsConnected -> (value.deviceInfo.productName?.toString()
                ?: "Galaxy Buds 2 Pro") to true
            is AudioOutputDeviceState.BluetoothAudioConnected -> (value.deviceInfo.productName?.toString()
                ?: "Bluetooth Audio") to true
            is AudioOutputDeviceState.ExternalAudioConnected -> (value.deviceInfo.productName?.toString()
                ?: "Audio-Ausgang") to false
            is AudioOutputDeviceState.PhoneSpeaker -> "Telefon-Lautsprecher" to false
        }
        // update retries the copy if another collector changes the state at the same time, so
        // fields written elsewhere are not lost.
        orchestrator._uiState.update {
            it.copy(
                outputDeviceName = deviceName,
                outputDeviceSupportsLowLatencyTts = supportsLowLatencyTts,
            )
        }
        // Runs for every state, the phone speaker included, so TTS output follows the current
        // device.
        orchestrator.ttsEngine.setPreferredOutputDevice(value.deviceInfo)
    }
}
