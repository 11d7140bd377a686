/*
 * Coarse hardware families that AudioDeviceClassifier.classifyCategory maps Android device type
 * constants onto, with OTHER catching every type not listed in a group there.
 */
package com.alvodex.ojtranslator.core.audio

/**
 * Hardware-Gerätekategorie — abgeleitet aus [android.media.AudioDeviceInfo.type].
 */
enum class AudioDeviceCategory {
    USB,          // TYPE_USB_DEVICE / TYPE_USB_HEADSET / TYPE_USB_ACCESSORY
    BUILTIN,      // TYPE_BUILTIN_MIC / TYPE_BUILTIN_SPEAKER / TYPE_BUILTIN_EARPIECE
    BLUETOOTH,    // TYPE_BLUETOOTH_SCO / TYPE_BLUETOOTH_A2DP / TYPE_BLE_* / TYPE_HEARING_AID
    WIRED,        // TYPE_WIRED_HEADSET / TYPE_WIRED_HEADPHONES / TYPE_LINE_* / TYPE_AUX_LINE
    OTHER
}
