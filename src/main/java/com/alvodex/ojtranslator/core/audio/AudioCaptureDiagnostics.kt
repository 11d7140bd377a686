package com.alvodex.ojtranslator.core.audio

/**
 * Diagnostik-Zustand für Echtzeit-Debugging des Audio-Capture-Subsystems.
 */
data class AudioCaptureDiagnostics(
    val hardwareSampleRate: Int = 16000,
    val channelCount: Int = 1,
    val audioRecordState: String = "Inaktiv",
    val routedDeviceName: String = "Kein Gerät",
    val isSignalDetected: Boolean = false,
    val currentDbfs: Float = -100f,
    val configurationDescription: String = "Nicht initialisiert"
)
