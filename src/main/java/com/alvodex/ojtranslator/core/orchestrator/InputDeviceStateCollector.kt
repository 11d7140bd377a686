/*
 * Turns each reported input-device state into a display label and a lock flag and writes both into
 * the orchestrator's shared UI state. Only the locked-mic branch sets inputDeviceLocked to true;
 * every other branch clears it.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioInputDeviceState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputDeviceStateCollector(
    private val orchestrator: ConversationalPipelineOrchestrator,
) : FlowCollector<AudioInputDeviceState> {
    override suspend fun emit(state: AudioInputDeviceState) = orchestrator._uiState.update {
        // The when has no else branch, so every input state needs its own label here. When
        // productName is null, each branch falls back to a fixed default label.
        val (name, locked) = when (state) {
            is AudioInputDeviceState.InternalMic ->
                "Internes Mikrofon" to false
            is AudioInputDeviceState.ExternalMicActive ->
                (state.deviceInfo.productName?.toString() ?: "Externes Mikrofon") to false
            is AudioInputDeviceState.BluetoothMicActive ->
                (state.deviceInfo.productName?.toString() ?: "Bluetooth Mikrofon") to false
            is AudioInputDeviceState.DjiMicLocked ->
                (state.deviceInfo.productName?.toString() ?: "DJI Mic (USB)") to true
        }
        it.copy(inputDeviceLabel = name, inputDeviceLocked = locked)
    }
}
