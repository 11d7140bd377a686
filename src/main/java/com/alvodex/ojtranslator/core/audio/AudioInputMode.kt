/*
 * Lists how an input is chosen, from automatic to one device.
 */
package com.alvodex.ojtranslator.core.audio

enum class AudioInputMode { AUTO, BUILTIN_MIC, USB_MIC, BLUETOOTH_MIC, SPECIFIC_DEVICE }
