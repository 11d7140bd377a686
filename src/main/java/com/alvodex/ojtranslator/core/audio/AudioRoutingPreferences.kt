/*
 * Keeps the chosen input and output (mode, device id, device name) in SharedPreferences, so the
 * routing survives a restart. A stored mode that matches no constant reads as AUTO.
 */
package com.alvodex.ojtranslator.core.audio

import android.content.Context
import android.content.SharedPreferences

/**
 * Input and output use separate key sets in one preferences file, so saving one selection never
 * touches the other.
 */
class AudioRoutingPreferences(private val prefs: SharedPreferences) {

    /**
     * The mode is matched by enum name; a missing key or a name that matches no entry gives AUTO.
     * The device id is read with -1 as the absent marker, so any negative stored id also reads as
     * null.
     */
    fun loadInputSelection() = AudioInputSelection(
        mode = AudioInputMode.entries.firstOrNull { it.name == prefs.getString(KEY_INPUT_MODE, null) } ?: AudioInputMode.AUTO,
        selectedDeviceId = prefs.getInt(KEY_INPUT_ID, -1).takeIf { it >= 0 },
        selectedDeviceName = prefs.getString(KEY_INPUT_NAME, null),
    )

    fun saveInputSelection(selection: AudioInputSelection) = save(
        KEY_INPUT_MODE to selection.mode.name, KEY_INPUT_ID to selection.selectedDeviceId, KEY_INPUT_NAME to selection.selectedDeviceName,
    )

    fun loadOutputSelection() = AudioOutputSelection(
        mode = AudioOutputMode.entries.firstOrNull { it.name == prefs.getString(KEY_OUTPUT_MODE, null) } ?: AudioOutputMode.AUTO,
        selectedDeviceId = prefs.getInt(KEY_OUTPUT_ID, -1).takeIf { it >= 0 },
        selectedDeviceName = prefs.getString(KEY_OUTPUT_NAME, null),
    )

    fun saveOutputSelection(selection: AudioOutputSelection) = save(
        KEY_OUTPUT_MODE to selection.mode.name, KEY_OUTPUT_ID to selection.selectedDeviceId, KEY_OUTPUT_NAME to selection.selectedDeviceName,
    )

    /**
     * All pairs go through one editor and one apply, so they are written together, in the
     * background. A null value removes its key: saving a selection without a device id deletes the
     * stored id, and the next load returns null for it. Ints keep their type so getInt can read
     * them back; everything else, the mode names included, is stored as its string.
     */
    private fun save(vararg values: Pair<String, Any?>) {
        val editor = prefs.edit()
        for ((key, value) in values) {
            when (value) {
                null -> editor.remove(key)
                is Int -> editor.putInt(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.apply()
    }

    companion object {
        private const val PREFS_NAME = "audio_routing"
        private const val KEY_INPUT_MODE = "input_mode"
        private const val KEY_INPUT_ID = "input_device_id"
        private const val KEY_INPUT_NAME = "input_device_name"
        private const val KEY_OUTPUT_MODE = "output_mode"
        private const val KEY_OUTPUT_ID = "output_device_id"
        private const val KEY_OUTPUT_NAME = "output_device_name"

        fun fromContext(context: Context) =
            AudioRoutingPreferences(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
