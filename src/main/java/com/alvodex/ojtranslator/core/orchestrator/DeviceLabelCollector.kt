/*
 * Turns each audio input device state into a display label and a DJI lock flag, then writes both
 * into the orchestrator's shared UI state. The label is the device's product name when it has one,
 * otherwise a fixed fallback for that kind of state.
 */
package com.alvodex.ojtranslator.core.orchestrator

import com.alvodex.ojtranslator.core.audio.AudioInputDeviceState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DeviceLabelCollector(
    private val orchestrator: TranslationPipelineOrchestrator
) : FlowCollector<AudioInputDeviceState> {

    override suspend fun emit(state: AudioInputDeviceState) {
        // Only DjiMicLocked sets the lock flag to true. This when is used as an expression with no
        // else, so adding another state kind stops it compiling.
        val (label, djiLocked) = when (state) {
            is AudioInputDeviceState.DjiMicLocked ->
                (state.deviceInfo.productName?.toString() ?: "DJI Mic (USB)") to true

            is AudioInputDeviceState.BluetoothMicActive ->
                (state.deviceInfo.productName?.toString() ?: "Bluetooth Mikrofon") to false

            is AudioInputDeviceState.ExternalMicActive ->
                (state.deviceInfo.productName?.toString() ?: "Externes Mikrofon") to false

            is AudioInputDeviceState.InternalMic ->
                "Internes Mikrofon" to false
        }
        orchestrator._uiState.update {
            it.copy(
                inputDeviceLabel = label,
                inputDeviceLocked = djiLocked
            )
        }
    }
}
