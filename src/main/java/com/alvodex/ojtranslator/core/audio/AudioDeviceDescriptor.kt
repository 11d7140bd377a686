/*
 * Describes one audio device by id, name, type, direction and category, with flags for two device
 * families, and maps the category to a short display label.
 */
package com.alvodex.ojtranslator.core.audio

data class AudioDeviceDescriptor(
    val id: Int,
    val name: String,
    val type: Int,
    val direction: AudioDirection,
    val category: AudioDeviceCategory,
    val isDjiMic: Boolean = false,
    val isSamsungBuds: Boolean = false
) {
    /**
     * The when expression must cover every category value, so a new AudioDeviceCategory entry will
     * not compile until it gets a label here.
     */
    val categoryLabel: String
        get() = when (category) {
            AudioDeviceCategory.USB -> "USB"
            AudioDeviceCategory.BUILTIN -> "Eingebaut"
            AudioDeviceCategory.BLUETOOTH -> "Bluetooth"
            AudioDeviceCategory.WIRED -> "Kabel"
            AudioDeviceCategory.OTHER -> "Audio"
        }
}
