/*
 * Sorts Android audio devices into input and output roles, hardware categories and UI descriptors,
 * and picks a preferred external microphone and Bluetooth media output from device lists. The role
 * predicates first gate on isSource or isSink, then compare AudioDeviceInfo type constants. The
 * finder methods build on them by filtering to one role and then trying name-keyword matches in
 * falling order of preference. toDescriptor combines classifyCategory, the name keyword checks and
 * a type-based fallback name into one AudioDeviceDescriptor. The object holds only constant
 * keyword lists, so its methods can be called in any order.
 */
package com.alvodex.ojtranslator.core.audio

import android.media.AudioDeviceInfo

/**
 * Klassifiziert [AudioDeviceInfo] für:
 * - DJI Mic / externes Mikrofon (USB preferred → Wired Input)
 * - Samsung Galaxy Buds (Bluetooth Media / A2DP Output)
 * - Gerätetypen für die Audio-Routing-UI
 */
object AudioDeviceClassifier {

    // DJI-spezifische Schlüsselwörter im Produktnamen
    private val DJI_KEYWORDS = listOf("dji", "wireless", "mic", "receiver", "rx", "transmitter", "tx", "adapter")

    // Samsung Galaxy Buds Schlüsselwörter
    private val BUDS_KEYWORDS = listOf("buds", "galaxy", "samsung")

    /** Ist dieses Gerät ein USB-Audioeingang (Kategorie USB)? */
    fun isUsbInput(device: AudioDeviceInfo): Boolean {
        // A device that only plays audio is rejected here, so the USB type constants below can
        // never match a sink; isUsbOutput mirrors this with isSink.
        if (!device.isSource) return false
        return device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
    }

    /** Ist dieses Gerät ein externes Aufnahmegerät (USB, Wired Headset, Line oder Dock)? */
    fun isExternalWiredOrUsbInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        // Dock and line types count as external here, yet classifyCategory puts TYPE_DOCK in
        // OTHER, so the two answers can differ for the same device.
        return isUsbInput(device) ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            device.type == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
            device.type == AudioDeviceInfo.TYPE_DOCK
    }

    /** Ist dieses Gerät das interne Mikrofon? */
    fun isBuiltinInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        return device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
    }

    /** Ist dieses Gerät ein Bluetooth-Audioeingang (SCO oder BLE)? */
    fun isBluetoothInput(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        // Only SCO and BLE headset qualify as Bluetooth inputs; A2DP is handled solely by
        // isBluetoothMediaOutput.
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    }

    /** Ist dieses Gerät ein A2DP-Bluetooth-Medienausgang (z. B. Galaxy Buds)? */
    fun isBluetoothMediaOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        // TYPE_BLE_HEADSET appears both here and in isBluetoothInput, so a BLE headset that is
        // both source and sink passes both checks.
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_HEARING_AID
    }

    /** Ist dieses Gerät der interne Lautsprecher / Hörmuschel? */
    fun isBuiltinOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        return device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    }

    /** Ist dieses Gerät ein USB-Audioausgang? */
    fun isUsbOutput(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        return device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
    }

    /** Klassifiziert das Gerät in eine Hardware-Kategorie. */
    fun classifyCategory(device: AudioDeviceInfo): AudioDeviceCategory = when {
        // The when stops at the first matching group, but no type constant appears in more than
        // one group, so the group order changes no result.
        device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY -> AudioDeviceCategory.USB

        device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
            device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceCategory.BUILTIN

        // TYPE_BLE_BROADCAST is counted as Bluetooth here although none of the role predicates
        // above accepts it.
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
            device.type == AudioDeviceInfo.TYPE_BLE_BROADCAST ||
            device.type == AudioDeviceInfo.TYPE_HEARING_AID -> AudioDeviceCategory.BLUETOOTH

        // Headphones and AUX line are WIRED here, though isExternalWiredOrUsbInput accepts
        // neither; TYPE_DOCK is in no group and ends in OTHER.
        device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            device.type == AudioDeviceInfo.TYPE_LINE_ANALOG ||
            device.type == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
            device.type == AudioDeviceInfo.TYPE_AUX_LINE -> AudioDeviceCategory.WIRED

        else -> AudioDeviceCategory.OTHER
    }

    /** Erstellt einen [AudioDeviceDescriptor] aus einem [AudioDeviceInfo]. */
    fun toDescriptor(device: AudioDeviceInfo): AudioDeviceDescriptor {
        // A blank product name becomes null so it falls through to the type-based label; for
        // example, a nameless TYPE_BUILTIN_MIC gets the internal-microphone label.
        val productName = device.productName?.toString()?.takeIf { it.isNotBlank() }
        val displayName = productName ?: when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Internes Mikrofon"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Telefon-Lautsprecher"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth-Geraet"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB-Audio"
            // Any type not listed, such as TYPE_USB_ACCESSORY, gets the generic label carrying the
            // numeric device id, so such entries stay distinguishable.
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Externes Headset / Dongle"
            else -> "Audio-Geraet (${device.id})"
        }

        // isDji can only be true for a source and isBuds only for a sink, so both flags are set
        // only for a device that is both.
        val isDji = isDjiDevice(device)
        val isBuds = isBudsDevice(device)

        val category = classifyCategory(device)

        // A device that is both source and sink is recorded as INPUT, since isSource is checked
        // first.
        return AudioDeviceDescriptor(
            id = device.id,
            name = displayName,
            type = device.type,
            direction = if (device.isSource) AudioDirection.INPUT else AudioDirection.OUTPUT,
            category = category,
            isDjiMic = isDji,
            isSamsungBuds = isBuds
        )
    }

    /** Erkennt DJI-Geräte anhand des Produktnamens. */
    fun isDjiDevice(device: AudioDeviceInfo): Boolean {
        if (!device.isSource) return false
        val name = device.productName?.toString() ?: ""
        // Matching is by substring, so short keys like "rx", "tx" or "mic" also hit inside longer
        // words; for example, "Microphone" matches through "mic".
        return DJI_KEYWORDS.any { name.contains(it, ignoreCase = true) }
    }

    /** Erkennt Samsung Galaxy Buds anhand des Produktnamens. */
    fun isBudsDevice(device: AudioDeviceInfo): Boolean {
        if (!device.isSink) return false
        val name = device.productName?.toString() ?: ""
        // Same substring rule: a sink named "Galaxy Tab" passes through "galaxy".
        return BUDS_KEYWORDS.any { name.contains(it, ignoreCase = true) }
    }

    /**
     * Findet das DJI Mic aus einer Liste von Audio-Eingangsgeräten.
     * Priorität: 1. DJI im Namen, 2. Funk-/Mikrofon-Schlüsselwörter im Namen,
     * 3. USB-Eingang, 4. erstes externes Gerät, sonst null
     */
    fun findDjiMic(devices: Iterable<AudioDeviceInfo>): AudioDeviceInfo? {
        // filter keeps the input order, so each firstOrNull tier below returns the earliest
        // matching device; an empty list makes every tier null and the result null.
        val externalInputs = devices.filter { isExternalWiredOrUsbInput(it) }
        return externalInputs.firstOrNull {
            val name = it.productName?.toString() ?: ""
            name.contains("dji", ignoreCase = true)
        } ?: externalInputs.firstOrNull {
            // This tier uses only part of DJI_KEYWORDS: "transmitter", "tx" and "adapter" are not
            // tried. Example: for [wired "Headset", USB "Audio Receiver"] no name has "dji", so
            // this tier returns the USB device.
            val name = it.productName?.toString() ?: ""
            name.contains("wireless", ignoreCase = true) ||
                name.contains("mic", ignoreCase = true) ||
                name.contains("receiver", ignoreCase = true) ||
                name.contains("rx", ignoreCase = true)
        } ?: externalInputs.firstOrNull { isUsbInput(it) } ?: externalInputs.firstOrNull()
    }

    /**
     * Findet das Samsung Galaxy Buds aus einer Liste von Audio-Ausgangsgeräten.
     * Priorität: 1. "buds" im Namen, 2. "galaxy"/"samsung" im Namen,
     * 3. erster Bluetooth-Medienausgang, sonst null
     */
    fun findSamsungBuds(devices: Iterable<AudioDeviceInfo>): AudioDeviceInfo? {
        // Only A2DP, BLE headset, BLE speaker and hearing-aid sinks survive this filter, still in
        // input order.
        val mediaOutputs = devices.filter { isBluetoothMediaOutput(it) }
        return mediaOutputs.firstOrNull {
            val name = it.productName?.toString() ?: ""
            name.contains("buds", ignoreCase = true)
        } ?: mediaOutputs.firstOrNull {
            // Example: for ["Car Audio", "Galaxy Buds2"] the first tier already returns "Galaxy
            // Buds2"; for ["Car Audio", "Samsung Speaker"] this tier returns the Samsung entry;
            // otherwise the first entry is returned.
            val name = it.productName?.toString() ?: ""
            name.contains("galaxy", ignoreCase = true) || name.contains("samsung", ignoreCase = true)
        } ?: mediaOutputs.firstOrNull()
    }

    /**
     * Formatiert einen menschenlesbaren Namen für das Eingabe-Routing.
     */
    fun formatInputLabel(deviceName: String?, isPreferred: Boolean): String {
        return when {
            // isPreferred wins over any name, so even a null name yields the DJI USB label.
            isPreferred -> "DJI Mic (USB)"
            // The Bluetooth check runs before the USB check, so a name like "USB Buds" yields the
            // Bluetooth-headset label.
            deviceName?.contains("Buds", ignoreCase = true) == true ||
                deviceName?.contains("Bluetooth", ignoreCase = true) == true -> "Bluetooth-Headset"
            deviceName?.contains("USB", ignoreCase = true) == true -> "USB-Mikrofon"
            // Unmatched non-blank names pass through unchanged; only null or blank names fall back
            // to the internal-microphone label.
            !deviceName.isNullOrBlank() -> deviceName
            else -> "Internes Mikrofon"
        }
    }

    /**
     * Formatiert einen menschenlesbaren Namen für das Ausgabe-Routing.
     */
    fun formatOutputLabel(deviceName: String?, isA2dp: Boolean): String {
        return when {
            // When isA2dp is set the name only chooses between the two headphone labels; a null
            // name gives the generic Bluetooth label.
            isA2dp -> if (deviceName?.contains("Buds", ignoreCase = true) == true) "Galaxy Buds" else "Bluetooth-Kopfhörer"
            deviceName?.contains("Speaker", ignoreCase = true) == true ||
                deviceName?.contains("Lautsprecher", ignoreCase = true) == true -> "Telefon-Lautsprecher"
            // Other non-blank names are returned as they are; null or blank names become the plain
            // speaker label.
            !deviceName.isNullOrBlank() -> deviceName
            else -> "Lautsprecher"
        }
    }
}
