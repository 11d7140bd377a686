/*
 * Maps each output-device state to a label and an earbuds flag in the UI state, then points TTS
 * playback at the reported device. Both Bluetooth-type branches set hasEarbuds to true, while the
 * phone speaker and wired outputs clear it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioOutputDeviceState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OutputDeviceStateCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<AudioOutputDeviceState> {
    override suspend fun emit(state: AudioOutputDeviceState) {
        orchestrator._uiState.update {
            val (name, hasEarbuds) = when (state) {
                is AudioOutputDeviceState.PhoneSpeaker ->
                    "Telefon-Lautsprecher" to false
                is AudioOutputDeviceState.SamsungBudsConnected ->
                    (state.deviceInfo.productName?.toString() ?: "Galaxy Buds 2 Pro") to true
                is AudioOutputDeviceState.BluetoothAudioConnected ->
                    (state.deviceInfo.productName?.toString() ?: "Bluetooth Audio") to true
                is AudioOutputDeviceState.ExternalAudioConnected ->
                    (state.deviceInfo.productName?.toString() ?: "Audio-Ausgang") to false
            }
            it.copy(outputDeviceLabel = name, hasEarbuds = hasEarbuds)
        }
        // This call sits after and outside the update lambda, because update may rerun its lambda
        // on contention and the device switch should happen only once per emission.
        orchestrator.ttsEngine.setPreferredOutputDevice(state.deviceInfo)
    }
}
