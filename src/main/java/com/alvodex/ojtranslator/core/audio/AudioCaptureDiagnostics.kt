package com.alvodex.ojtranslator.core.audio

/**
 * Diagnostik-Zustand für Echtzeit-Debugging des Audio-Capture-Subsystems.
 */
data class AudioCaptureDiagnostics(
    val sampleRate: Int = AudioResampler.TARGET_STT_SAMPLE_RATE,
    val channelCount: Int = 1,
    val status: String = "Inaktiv",
    val routeName: String = "Kein Gerät",
    val signalDetected: Boolean = false,
    val levelDbfs: Float = AudioMath.MIN_DBFS,
    val activeCandidateDescription: String = "Nicht initialisiert"
)
