/*
 * Tracks the phone's audio inputs and outputs and picks one of each from a saved user selection,
 * with fallbacks. It also runs a capture loop that turns microphone PCM into 16 kHz mono float
 * frames. evaluateAudioDevices is the hub: it runs at construction, on every device add or remove
 * callback, on every selection change and after sustained read failures. Each run publishes device
 * lists and resolved states to StateFlows and, while recording, either re-points or rebuilds the
 * AudioRecord. startCapture and startMonitoring both go through startCaptureInternal, which builds
 * an AudioRecord from a ranked candidate list and launches a read loop; monitoring only updates
 * levels, while full capture also emits frames. The fields isRecording, isMonitoringOnly,
 * audioRecord and activeRecordingScope are shared between these entry points and the loop, and
 * teardown is the only place the device callback is unregistered.
 */
package com.alvodex.ojtranslator.core.audio

import android.Manifest
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hardware manager for Audio I/O Routing.
 * Routes input capture to a DJI mic, generic Bluetooth/USB mics, or internal mic,
 * and routes playback to Samsung Buds or local phone loudspeaker.
 */
class AudioHardwareManager(
    private val context: Context,
    private val preferences: AudioRoutingPreferences = AudioRoutingPreferences.fromContext(context)
) {
    /**
     * Log tag shared by every log call in the class.
     */
    private val tag = "AudioHardwareManager"
    /**
     * Used to list devices, register the plug and unplug callback, and switch mode, SCO and the
     * communication device.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // State Flows for Devices
    private val _availableInputDevices = MutableStateFlow<List<AudioDeviceDescriptor>>(emptyList())
    /**
     * Every input the system reports, turned into descriptors; each evaluation replaces the whole
     * list without filtering or diffing.
     */
    val availableInputDevices: StateFlow<List<AudioDeviceDescriptor>> = _availableInputDevices.asStateFlow()

    private val _availableOutputDevices = MutableStateFlow<List<AudioDeviceDescriptor>>(emptyList())
    /**
     * Every output the system reports, replaced whole on each evaluation in the same way as the
     * input list.
     */
    val availableOutputDevices: StateFlow<List<AudioDeviceDescriptor>> = _availableOutputDevices.asStateFlow()

    // User Configurations (Persistent)
    private val _inputSelection = MutableStateFlow(preferences.loadInputSelection())
    /**
     * Saved input choice, loaded once from preferences at construction; setInputSelection updates
     * both this flow and storage before re-evaluating.
     */
    val inputSelection: StateFlow<AudioInputSelection> = _inputSelection.asStateFlow()

    private val _outputSelection = MutableStateFlow(preferences.loadOutputSelection())
    /**
     * Saved output choice, loaded at construction and changed only through setOutputSelection.
     */
    val outputSelection: StateFlow<AudioOutputSelection> = _outputSelection.asStateFlow()

    // Active Physical Device States
    private val _inputDeviceState = MutableStateFlow<AudioInputDeviceState>(AudioInputDeviceState.InternalMic)
    /**
     * Resolved input state. It starts as InternalMic until the init evaluation overwrites it, and
     * its deviceInfo is what startCaptureInternal passes to the candidate builder.
     */
    val inputDeviceState: StateFlow<AudioInputDeviceState> = _inputDeviceState.asStateFlow()

    private val _outputDeviceState = MutableStateFlow<AudioOutputDeviceState>(AudioOutputDeviceState.PhoneSpeaker)
    /**
     * Resolved output state; it is only published, and nothing in this class routes playback to
     * its device.
     */
    val outputDeviceState: StateFlow<AudioOutputDeviceState> = _outputDeviceState.asStateFlow()

    // Audio processing streams
    private val _audioFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    /**
     * Mono frames at 16 kHz, each at most chunkSize floats, for transcription. 64 extra slots
     * absorb slow collectors; once they are full and collectors exist, emit suspends the capture
     * loop.
     */
    val audioFlow: SharedFlow<FloatArray> = _audioFlow.asSharedFlow()

    private val _speakerLeftFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    /**
     * Left channel frames; with mono input this flow gets the same mono frame as the right flow.
     */
    val speakerLeftFlow: SharedFlow<FloatArray> = _speakerLeftFlow.asSharedFlow()

    private val _speakerRightFlow = MutableSharedFlow<FloatArray>(extraBufferCapacity = 64)
    val speakerRightFlow: SharedFlow<FloatArray> = _speakerRightFlow.asSharedFlow()

    // Dynamic input level statistics
    private val _audioLevelDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    /**
     * dBFS level of the combined 16 kHz signal; -100 is the idle value that stopCaptureInternal
     * restores.
     */
    val audioLevelDbfs: StateFlow<Float> = _audioLevelDbfs.asStateFlow()

    private val _speakerLeftDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    val speakerLeftDbfs: StateFlow<Float> = _speakerLeftDbfs.asStateFlow()

    private val _speakerRightDbfs = MutableStateFlow(AudioMath.MIN_DBFS)
    val speakerRightDbfs: StateFlow<Float> = _speakerRightDbfs.asStateFlow()

    private val _isSignalDetected = MutableStateFlow(false)
    /**
     * True while audioLevelDbfs is above -52 dBFS; recomputed on every successful read.
     */
    val isSignalDetected: StateFlow<Boolean> = _isSignalDetected.asStateFlow()

    private val _isSpeakerLeftSignalDetected = MutableStateFlow(false)
    val isSpeakerLeftSignalDetected: StateFlow<Boolean> = _isSpeakerLeftSignalDetected.asStateFlow()

    private val _isSpeakerRightSignalDetected = MutableStateFlow(false)
    val isSpeakerRightSignalDetected: StateFlow<Boolean> = _isSpeakerRightSignalDetected.asStateFlow()

    private val _isStereoInputActive = MutableStateFlow(false)
    /**
     * True only while the active candidate is 48 kHz stereo.
     */
    val isStereoInputActive: StateFlow<Boolean> = _isStereoInputActive.asStateFlow()

    // Diagnostics status bundle
    private val _captureDiagnostics = MutableStateFlow(AudioCaptureDiagnostics())
    /**
     * Replaced whole when capture starts; otherwise patched through copy by the read loop, the
     * routing listener and the failure paths.
     */
    val captureDiagnostics: StateFlow<AudioCaptureDiagnostics> = _captureDiagnostics.asStateFlow()

    /**
     * Rate of everything emitted on audioFlow; candidates may record at 48 kHz and are downsampled
     * to it.
     */
    val sampleRate = AudioResampler.TARGET_STT_SAMPLE_RATE
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    /**
     * 16-bit PCM is used for every candidate, matching the ShortArray reads in the loop.
     */
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Size of the reusable float output buffers: 16000 samples per second × 0.1 s = 1600.
     */
    val chunkSize = 1600 // 100ms chunk @ 16kHz

    /**
     * Non-null only between a successful build and stopCaptureInternal; the read loop ends as soon
     * as it becomes null.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * True when the session only meters levels and emits no frames.
     */
    private var isMonitoringOnly = false
    /**
     * Cleared first in stopCaptureInternal so the loop's while condition fails; it also gates the
     * restart check in evaluateAudioDevices.
     */
    private var isRecording = false
    private var recordingJob: Job? = null
    /**
     * Scope of the last start, kept so evaluateAudioDevices can relaunch capture after a device
     * change; only teardown clears it.
     */
    private var activeRecordingScope: CoroutineScope? = null

    // AudioDeviceCallback to automatically refresh routing configuration on hardware plug/unplug
    private val deviceCallback = object : AudioDeviceCallback() {
        // Any added device triggers a full re-resolution; the addedDevices array itself is
        // ignored.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            evaluateAudioDevices()
        }

        // Removal also re-resolves everything, so unplugging the mic in use while recording can
        // restart capture on the fallback device.
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            evaluateAudioDevices()
        }
    }

    /**
     * Retrieves current active physical input device
     */
    fun getActiveInputDevice(): AudioDeviceInfo? {
        // Reads the device from the last resolved state, so it is only as current as the last
        // evaluateAudioDevices call.
        return _inputDeviceState.value.deviceInfo
    }

    /**
     * Retrieves current active physical output device
     */
    fun getActiveOutputDevice(): AudioDeviceInfo? {
        return _outputDeviceState.value.deviceInfo
    }

    /**
     * The order matters. The mode is set to normal first, then the callback is registered on the
     * main looper so device events arrive on the main thread. Last, the first evaluation fills the
     * flows, which would otherwise keep their defaults.
     */
    init {
        // 1. Enforce MODE_NORMAL by default to prevent Bluetooth HFP downsampling
        enforceModeNormal()

        // 2. Register device listener
        val handler = Handler(Looper.getMainLooper())
        audioManager.registerAudioDeviceCallback(deviceCallback, handler)

        // 3. Perform initial evaluation
        evaluateAudioDevices()
    }

    /**
     * Force MODE_NORMAL and tear down Bluetooth SCO channel to prevent HFP downsampling
     */
    fun enforceModeNormal() {
        // Any mode other than MODE_NORMAL, for example an in-call mode, is reset.
        if (audioManager.mode != AudioManager.MODE_NORMAL) {
            Log.w(tag, "Enforcing MODE_NORMAL: reverting from mode ${audioManager.mode}")
            audioManager.mode = AudioManager.MODE_NORMAL
        }
        // Stopping SCO and clearing the flag drops the link that would force narrowband HFP
        // capture.
        if (audioManager.isBluetoothScoOn) {
            Log.w(tag, "Disabling Bluetooth SCO to prevent HFP downsampling")
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
        }
        // On API 31+ this also clears the communication device that evaluateAudioDevices sets for
        // Bluetooth mics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
    }

    /**
     * Sets user preference for microphone routing
     */
    fun setInputSelection(selection: AudioInputSelection) {
        // Publish, save, then resolve; the choice is stored even when resolution ends in a
        // fallback.
        _inputSelection.value = selection
        preferences.saveInputSelection(selection)
        evaluateAudioDevices()
    }

    /**
     * Sets user preference for speaker routing
     */
    fun setOutputSelection(selection: AudioOutputSelection) {
        // Same order as the input setter: publish, save, then re-resolve.
        _outputSelection.value = selection
        preferences.saveOutputSelection(selection)
        evaluateAudioDevices()
    }

    /**
     * Polls hardware devices and evaluates target configuration against active preferences/fallbacks.
     * Restarts capture when the active input device changes while recording.
     */
    fun evaluateAudioDevices() {
        // The full device list is read again on each call; nothing is compared with the previous
        // call.
        val allInputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        val allOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()

        Log.i(tag, "Evaluated input devices (${allInputs.size}): ${allInputs.joinToString { "[id=${it.id}, type=${it.type}, name=${it.productName}]" }}")
        Log.i(tag, "Evaluated output devices (${allOutputs.size}): ${allOutputs.joinToString { "[id=${it.id}, type=${it.type}, name=${it.productName}]" }}")

        _availableInputDevices.value = allInputs.map { AudioDeviceClassifier.toDescriptor(it) }
        _availableOutputDevices.value = allOutputs.map { AudioDeviceClassifier.toDescriptor(it) }

        // Resolve target physical input
        // The pair holds the device to bind, which may be null for system routing, and the state
        // to publish.
        val (targetInput, newInputState) = resolveInput(allInputs, _inputSelection.value)
        // Taken before the state is overwritten so the check below can compare old and new device
        // ids.
        val oldInputDevice = _inputDeviceState.value.deviceInfo
        _inputDeviceState.value = newInputState

        // If currently recording and active physical mic has changed, safely trigger recording re-route
        if (isRecording && activeRecordingScope != null && oldInputDevice?.id != targetInput?.id) {
            Log.i(tag, "Active input device changed while recording (${oldInputDevice?.productName} -> ${targetInput?.productName}). Restarting capture...")
            val scope = activeRecordingScope
            if (scope != null) {
                // Stop before start so the new recorder is built against the input state published
                // just above. The mode is taken first, since the stop clears it.
                val monitoring = isMonitoringOnly
                stopCaptureInternal()
                startCaptureInternal(scope, monitoring)
            }
        } else {
            // If not swapping, re-bind preferred device directly to active AudioRecord
            audioRecord?.let { record ->
                val bound = record.setPreferredDevice(targetInput)
                Log.i(tag, "AudioRecord setPreferredDevice: $bound (${targetInput?.productName ?: "Default"})")
            }
        }

        // Configure HFP/SCO Bluetooth mode if streaming BT microphone
        if (newInputState is AudioInputDeviceState.BluetoothMicActive && targetInput != null) {
            Log.i(tag, "Activating Bluetooth SCO/communication for microphone capture: ${targetInput.productName}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only sinks are communication devices: the headset's own output is chosen.
                audioManager.availableCommunicationDevices
                    .firstOrNull { it.type == targetInput.type && it.address == targetInput.address }
                    ?.let { audioManager.setCommunicationDevice(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
                @Suppress("DEPRECATION")
                audioManager.isBluetoothScoOn = true
            }
        } else {
            // Revert to MODE_NORMAL
            enforceModeNormal()
        }

        // Resolve target physical output
        // Only the state half of the pair is used; no output device is bound here.
        val newOutputState = resolveOutput(allOutputs, _outputSelection.value).second
        _outputDeviceState.value = newOutputState

        Log.i(tag, "Resolved active output state: ${newOutputState.displayName}")
    }

    /**
     * AUTO tries the classifier's dedicated mic finder, then the first wired or USB input, then
     * the first Bluetooth input, then the built-in mic. For example, with a USB headset and
     * Bluetooth earbuds both connected, AUTO picks the USB input.
     */
    private fun resolveInput(devices: List<AudioDeviceInfo>, selection: AudioInputSelection): Pair<AudioDeviceInfo?, AudioInputDeviceState> {
        return when (selection.mode) {
            AudioInputMode.AUTO -> {
                val dji = AudioDeviceClassifier.findDjiMic(devices)
                if (dji != null) {
                    Pair(dji, AudioInputDeviceState.DjiMicLocked(dji))
                } else {
                    val usb = devices.find { AudioDeviceClassifier.isExternalWiredOrUsbInput(it) }
                    if (usb != null) {
                        Pair(usb, AudioInputDeviceState.ExternalMicActive(usb))
                    } else {
                        val bt = devices.find { AudioDeviceClassifier.isBluetoothInput(it) }
                        if (bt != null) {
                            Pair(bt, AudioInputDeviceState.BluetoothMicActive(bt))
                        } else {
                            val internal = devices.find { AudioDeviceClassifier.isBuiltinInput(it) }
                            // internal can be null if no built-in input is listed; the state is
                            // InternalMic either way.
                            Pair(internal, AudioInputDeviceState.InternalMic)
                        }
                    }
                }
            }
            AudioInputMode.BUILTIN_MIC -> {
                val internal = devices.find { AudioDeviceClassifier.isBuiltinInput(it) }
                Pair(internal, AudioInputDeviceState.InternalMic)
            }
            AudioInputMode.USB_MIC -> {
                val dji = AudioDeviceClassifier.findDjiMic(devices)
                // The classifier's dedicated mic match wins over other wired or USB inputs. The
                // isDjiDevice test then decides between the locked state and ExternalMicActive.
                val usb = dji ?: devices.find { AudioDeviceClassifier.isExternalWiredOrUsbInput(it) }
                if (usb != null) {
                    if (AudioDeviceClassifier.isDjiDevice(usb)) {
                        Pair(usb, AudioInputDeviceState.DjiMicLocked(usb))
                    } else {
                        Pair(usb, AudioInputDeviceState.ExternalMicActive(usb))
                    }
                } else {
                    Log.w(tag, "Preferred USB/external mic unavailable. Falling back to internal mic.")
                    // Falls back with a null device, so capture uses system routing instead of a
                    // looked-up built-in mic.
                    Pair(null, AudioInputDeviceState.InternalMic)
                }
            }
            AudioInputMode.BLUETOOTH_MIC -> {
                val bt = devices.find { AudioDeviceClassifier.isBluetoothInput(it) }
                if (bt != null) {
                    Pair(bt, AudioInputDeviceState.BluetoothMicActive(bt))
                } else {
                    Log.w(tag, "Preferred Bluetooth mic unavailable. Falling back to internal mic.")
                    Pair(null, AudioInputDeviceState.InternalMic)
                }
            }
            AudioInputMode.SPECIFIC_DEVICE -> {
                // Matching is by id only; on a miss the method recurses once with a fresh AUTO
                // selection.
                val matched = devices.find { it.id == selection.selectedDeviceId }
                if (matched != null) {
                    // The test order decides the state: a device that passes several classifier
                    // checks gets the first match, and an unrecognised device counts as external.
                    val descState = when {
                        AudioDeviceClassifier.isDjiDevice(matched) -> AudioInputDeviceState.DjiMicLocked(matched)
                        AudioDeviceClassifier.isBluetoothInput(matched) -> AudioInputDeviceState.BluetoothMicActive(matched)
                        AudioDeviceClassifier.isBuiltinInput(matched) -> AudioInputDeviceState.InternalMic
                        else -> AudioInputDeviceState.ExternalMicActive(matched)
                    }
                    Pair(matched, descState)
                } else {
                    Log.w(tag, "Specific device ${selection.selectedDeviceId} not found. Falling back to AUTO.")
                    resolveInput(devices, AudioInputSelection(AudioInputMode.AUTO))
                }
            }
        }
    }

    /**
     * AUTO and BLUETOOTH both try the classifier's earbud finder, then any Bluetooth media output.
     * AUTO ends on the built-in speaker with its device found, while BLUETOOTH ends on
     * PhoneSpeaker with a null device.
     */
    private fun resolveOutput(devices: List<AudioDeviceInfo>, selection: AudioOutputSelection): Pair<AudioDeviceInfo?, AudioOutputDeviceState> {
        return when (selection.mode) {
            AudioOutputMode.AUTO -> {
                val buds = AudioDeviceClassifier.findSamsungBuds(devices)
                if (buds != null) {
                    Pair(buds, AudioOutputDeviceState.SamsungBudsConnected(buds))
                } else {
                    val bt = devices.find { AudioDeviceClassifier.isBluetoothMediaOutput(it) }
                    if (bt != null) {
                        Pair(bt, AudioOutputDeviceState.BluetoothAudioConnected(bt))
                    } else {
                        val internal = devices.find { AudioDeviceClassifier.isBuiltinOutput(it) }
                        Pair(internal, AudioOutputDeviceState.PhoneSpeaker)
                    }
                }
            }
            AudioOutputMode.PHONE_SPEAKER -> {
                val internal = devices.find { AudioDeviceClassifier.isBuiltinOutput(it) }
                Pair(internal, AudioOutputDeviceState.PhoneSpeaker)
            }
            AudioOutputMode.BLUETOOTH -> {
                val buds = AudioDeviceClassifier.findSamsungBuds(devices)
                if (buds != null) {
                    Pair(buds, AudioOutputDeviceState.SamsungBudsConnected(buds))
                } else {
                    val bt = devices.find { AudioDeviceClassifier.isBluetoothMediaOutput(it) }
                    if (bt != null) {
                        Pair(bt, AudioOutputDeviceState.BluetoothAudioConnected(bt))
                    } else {
                        Log.w(tag, "Preferred Bluetooth output unavailable. Falling back to speaker.")
                        Pair(null, AudioOutputDeviceState.PhoneSpeaker)
                    }
                }
            }
            AudioOutputMode.SPECIFIC_DEVICE -> {
                // Matched by id like the input side. A miss resolves as AUTO, and an unrecognised
                // matched device becomes ExternalAudioConnected.
                val matched = devices.find { it.id == selection.selectedDeviceId }
                if (matched != null) {
                    val descState = when {
                        AudioDeviceClassifier.isBudsDevice(matched) -> AudioOutputDeviceState.SamsungBudsConnected(matched)
                        AudioDeviceClassifier.isBluetoothMediaOutput(matched) -> AudioOutputDeviceState.BluetoothAudioConnected(matched)
                        AudioDeviceClassifier.isBuiltinOutput(matched) -> AudioOutputDeviceState.PhoneSpeaker
                        else -> AudioOutputDeviceState.ExternalAudioConnected(matched)
                    }
                    Pair(matched, descState)
                } else {
                    Log.w(tag, "Specific output device ${selection.selectedDeviceId} not found. Falling back to AUTO.")
                    resolveOutput(devices, AudioOutputSelection(AudioOutputMode.AUTO))
                }
            }
        }
    }

    /**
     * Builds a resilient AudioRecord instance, iterating candidates until one initializes.
     */
    private fun buildResilientAudioRecord(resolvedDevice: AudioDeviceInfo?): Pair<AudioRecord, AudioRecordCandidate>? {
        // Only wired or USB inputs get 48 kHz stereo candidates; null, built-in and Bluetooth
        // devices get the mono list.
        val isExternal = resolvedDevice != null && AudioDeviceClassifier.isExternalWiredOrUsbInput(resolvedDevice)

        // Candidate configurations in priority order
        val candidates = mutableListOf<AudioRecordCandidate>()

        // Order for external mics: stereo bound to the device, then mono at 48 kHz, then 16 kHz
        // mono. The last two candidates carry no device and leave the route to the system.
        if (isExternal) {
            // USB/External microphone device stereo configurations
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Stereo USB (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.MIC, resolvedDevice, "48 kHz Stereo USB (MIC)"))
            // USB/External microphone device mono configurations (fallbacks)
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Mono USB (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.MIC, resolvedDevice, "48 kHz Mono USB (MIC)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "16 kHz Mono USB (VOICE_RECOGNITION)"))
            // Also include standard device-free System Routing Fallback in stereo (at the end!)
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_STEREO, 2, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "48 kHz Stereo System Routing"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "16 kHz Mono System Routing"))
        } else {
            // Internal or BT device profile fallback sequence
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "16 kHz Mono (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.MIC, resolvedDevice, "16 kHz Mono (MIC)"))
            candidates.add(AudioRecordCandidate(48000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, resolvedDevice, "48 kHz Mono (VOICE_RECOGNITION)"))
            candidates.add(AudioRecordCandidate(16000, AudioFormat.CHANNEL_IN_MONO, 1, MediaRecorder.AudioSource.VOICE_RECOGNITION, null, "16 kHz Mono System Routing"))
        }

        // The first candidate that builds and reports STATE_INITIALIZED wins; failures are logged
        // and skipped, and null comes back only if all of them fail.
        for (cand in candidates) {
            try {
                val minBuf = AudioRecord.getMinBufferSize(cand.sampleRate, cand.channelMask, audioFormat)
                // getMinBufferSize returns a negative error code for unsupported combinations, so
                // that candidate is skipped before any build.
                if (minBuf <= 0) {
                    Log.w(tag, "getMinBufferSize returned $minBuf for ${cand.description}")
                    continue
                }

                // Bytes for four 100 ms reads of 16-bit samples: rate/10 × channels × 8. Example:
                // 48000/10 × 2 × 8 = 76800 bytes, and 16 kHz mono gives 12800; minBuf wins only if
                // it is larger.
                val bufSize = maxOf(minBuf, cand.sampleRate / 10 * cand.channelCount * 8)

                val record = AudioRecord.Builder()
                    .setAudioSource(cand.audioSource)
                    .setAudioFormat(AudioFormat.Builder()
                                    .setEncoding(audioFormat)
                                    .setSampleRate(cand.sampleRate)
                                    .setChannelMask(cand.channelMask)
                                    .build())
                    .setBufferSizeInBytes(bufSize)
                    .build()

                // The preferred device is set before the state check, and the result is only
                // logged, so a failed bind does not reject the candidate.
                if (cand.targetDevice != null) {
                    val boundSuccessful = record.setPreferredDevice(cand.targetDevice)
                    Log.d(tag, "AudioRecord setPreferredDevice for ${cand.description}: $boundSuccessful")
                }

                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    Log.i(tag, "Successfully initialized AudioRecord with ${cand.description}")
                    return Pair(record, cand)
                } else {
                    Log.w(tag, "AudioRecord state was not INITIALIZED for ${cand.description}")
                    // An uninitialised record is released before the next candidate is tried.
                    record.release()
                }
            } catch (e: Exception) {
                // Builder exceptions for unsupported formats end up here, and the loop moves on to
                // the next candidate.
                Log.w(tag, "Candidate ${cand.description} failed: ${e.message}")
            }
        }
        return null
    }

    /**
     * Full capture: frames go to audioFlow and both speaker flows.
     */
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun startCapture(scope: CoroutineScope) {
        startCaptureInternal(scope, isMonitoring = false)
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    fun startMonitoring(scope: CoroutineScope) {
        // A running full capture is never downgraded to monitoring; a monitor session that is
        // already running makes startCaptureInternal return early.
        if (isRecording && !isMonitoringOnly) return
        startCaptureInternal(scope, isMonitoring = true)
    }

    /**
     * Stops only a monitor-only session; during full capture this call has no effect.
     */
    fun stopMonitoring() {
        if (isMonitoringOnly) {
            stopCaptureInternal()
        }
    }

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    private fun startCaptureInternal(scope: CoroutineScope, isMonitoring: Boolean) {
        // The same mode already running is a no-op. A different mode stops the old recorder first;
        // for example, startCapture during monitoring rebuilds the recorder in capture mode.
        if (isRecording && isMonitoringOnly == isMonitoring) return
        if (isRecording) stopCaptureInternal()

        activeRecordingScope = scope
        isMonitoringOnly = isMonitoring

        // The device comes from the published state, which the init evaluation has filled before
        // any call can reach here.
        val activeInput = _inputDeviceState.value.deviceInfo

        // Enforce MODE_NORMAL to prevent telephony downsampling
        if (_inputDeviceState.value !is AudioInputDeviceState.BluetoothMicActive) {
            enforceModeNormal()
        }

        val candidatePair = buildResilientAudioRecord(activeInput)
        // On failure isRecording stays false and only the diagnostics status changes; the caller
        // gets no exception.
        if (candidatePair == null) {
            Log.e(tag, "Critical: Could not initialize any AudioRecord candidate configuration!")
            _captureDiagnostics.value = _captureDiagnostics.value.copy(status = "Fehler: Initialisierung fehlgeschlagen")
            return
        }

        val (record, cand) = candidatePair
        audioRecord = record

        // Register active routing listener for diagnostic output logs
        record.addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener { routedRouteInfo ->
            val routeName = routedRouteInfo.routedDevice?.productName?.toString() ?: "Standard"
            // Fires when the system reroutes the recorder and updates only routeName in
            // diagnostics.
            Log.d(tag, "Active AudioRecord routing changed: $routeName (Type: ${routedRouteInfo.routedDevice?.type})")
            _captureDiagnostics.value = _captureDiagnostics.value.copy(routeName = routeName)
        }, null)

        // If startRecording throws, the recorder is released and cleared, and isRecording stays
        // false.
        try {
            record.startRecording()
        } catch (e: Exception) {
            Log.e(tag, "Failed to startRecording() on AudioRecord", e)
            record.release()
            audioRecord = null
            _captureDiagnostics.value = _captureDiagnostics.value.copy(status = "Fehler: Start fehlgeschlagen")
            return
        }

        // Set only after recording has really started, so both the loop condition and the restart
        // check in evaluateAudioDevices see a live recorder.
        isRecording = true
        // The label prefers the resolved device's product name. Without one, a device-bound
        // candidate and a system-routed candidate get different status labels.
        val activeRouteName = activeInput?.productName?.toString() ?: if (cand.targetDevice != null) "Gesperrt" else "System-Standard"
        _captureDiagnostics.value = AudioCaptureDiagnostics(
            sampleRate = cand.sampleRate,
            channelCount = cand.channelCount,
            status = "Aufnahme aktiv",
            routeName = activeRouteName,
            signalDetected = false,
            levelDbfs = AudioMath.MIN_DBFS,
            activeCandidateDescription = cand.description
        )

        // Reads run on Dispatchers.IO in the caller's scope. The buffers are allocated once per
        // job and reused, which is why every emission below copies.
        recordingJob = scope.launch(Dispatchers.IO) {
            // Buffer size matches exactly 100ms of native hardware audio
            val shortReadBuffer = ShortArray(cand.sampleRate / 10 * cand.channelCount)
            // Output buffer matches chunkSize (1600 floats)
            val floatOutBuffer16kMono = FloatArray(chunkSize)
            // The read buffer holds 100 ms: 48000/10 × 2 = 9600 interleaved shorts for stereo,
            // 1600 for 16 kHz mono. The float buffers are all chunkSize long.
            val floatOutBufLeft = FloatArray(chunkSize)
            val floatOutBufRight = FloatArray(chunkSize)
            // Counts failed reads in a row; any successful read resets it to zero.
            var consecutiveReadErrors = 0

            // Ends on coroutine cancellation, when stopCaptureInternal clears isRecording, or when
            // audioRecord becomes null.
            while (isActive && isRecording) {
                val record = audioRecord ?: break
                // Reads up to one 100 ms buffer; a zero or negative result goes to the error
                // branch.
                val readSize = record.read(shortReadBuffer, 0, shortReadBuffer.size)
                if (readSize > 0) {
                    consecutiveReadErrors = 0 // Reset counter on success
                    // Native/system stereo format is 48k Stereo (channelCount == 2)
                    val (outputSize, levelDb) = if (cand.sampleRate == AudioResampler.NATIVE_USB_SAMPLE_RATE && cand.channelCount == 2) {
                        _isStereoInputActive.value = true

                        // 1. Extract Left speaker side (Channel 0)
                        val (sizeLeft, dbLeft) = AudioResampler.extractAndDownsampleChannel(shortReadBuffer, readSize, 0, floatOutBufLeft)

                        // 2. Extract Right speaker side (Channel 1)
                        val (sizeRight, dbRight) = AudioResampler.extractAndDownsampleChannel(shortReadBuffer, readSize, 1, floatOutBufRight)

                        // Update monitoring flows
                        _speakerLeftDbfs.value = dbLeft
                        // Same -52 dBFS threshold as the combined signal; a channel at -60 dBFS
                        // reads as silent.
                        _isSpeakerLeftSignalDetected.value = dbLeft > -52f

                        _speakerRightDbfs.value = dbRight
                        _isSpeakerRightSignalDetected.value = dbRight > -52f

                        // Emit individually downsampled frame copies to stereo speaker flows
                        if (!isMonitoringOnly) {
                            // Zero-length results emit nothing, and in monitoring mode only the
                            // per-channel meters change.
                            if (sizeLeft > 0) {
                                // Copies are needed because the next read overwrites these buffers
                                // while collectors may still hold the array; a full frame is
                                // cloned and a short one is trimmed.
                                val leftCopy = if (sizeLeft == floatOutBufLeft.size) floatOutBufLeft.copyOf() else floatOutBufLeft.copyOf(sizeLeft)
                                _speakerLeftFlow.emit(leftCopy)
                            }
                            if (sizeRight > 0) {
                                val rightCopy = if (sizeRight == floatOutBufRight.size) floatOutBufRight.copyOf() else floatOutBufRight.copyOf(sizeRight)
                                _speakerRightFlow.emit(rightCopy)
                            }
                        }

                        // Combine for transcription stream (Left + Right)
                        AudioResampler.processStereo48kToMono16k(shortReadBuffer, readSize, floatOutBuffer16kMono)
                    } else {
                        // Every candidate that is not 48 kHz stereo lands here and clears the
                        // stereo flag.
                        _isStereoInputActive.value = false

                        // 48 kHz mono is downsampled; any other rate is taken as 16 kHz and only
                        // converted to floats.
                        val (size, db) = if (cand.sampleRate == AudioResampler.NATIVE_USB_SAMPLE_RATE) {
                            // 48kHz Mono -> 16kHz Mono
                            AudioResampler.downsample48kMonoTo16kFloats(shortReadBuffer, readSize, floatOutBuffer16kMono)
                        } else {
                            // Standard 16kHz Mono
                            val mag = AudioMath.pcm16ToNormalizedFloats(shortReadBuffer, floatOutBuffer16kMono, readSize)
                            // The frame length is capped at the buffer size; a read of 1600
                            // samples gives 1600 floats, never more.
                            Pair(minOf(readSize, floatOutBuffer16kMono.size), mag)
                        }

                        // Monitoring levels update for mono input
                        _speakerLeftDbfs.value = db
                        // With mono input both channel meters mirror the single level.
                        _speakerRightDbfs.value = db
                        _isSpeakerLeftSignalDetected.value = db > -52f
                        _isSpeakerRightSignalDetected.value = db > -52f

                        // For mono input, emit the mono mic signal to BOTH speaker flows as a representative baseline
                        if (!isMonitoringOnly && size > 0) {
                            // Both speaker flows get the same array instance, so a collector that
                            // changes it also changes the other flow's frame.
                            val emitBuf = if (size == floatOutBuffer16kMono.size) floatOutBuffer16kMono.copyOf() else floatOutBuffer16kMono.copyOf(size)
                            _speakerLeftFlow.emit(emitBuf)
                            _speakerRightFlow.emit(emitBuf)
                        }
                        Pair(size, db)
                    }

                    // Update monitoring/dashboard values using the combined 16kHz signal
                    _audioLevelDbfs.value = levelDb
                    // The -52 dBFS threshold feeds both the flow and the diagnostics.
                    val detected = levelDb > -52f
                    _isSignalDetected.value = detected

                    // Update diagnostics
                    _captureDiagnostics.value = _captureDiagnostics.value.copy(
                        signalDetected = detected,
                        levelDbfs = levelDb
                    )

                    // Emit the 16kHz combined output to translation streams
                    if (!isMonitoringOnly && outputSize > 0) {
                        // Copied for the same buffer-reuse reason; only this path feeds the
                        // transcription collectors.
                        val emitBuf16k = if (outputSize == floatOutBuffer16kMono.size) floatOutBuffer16kMono.copyOf() else floatOutBuffer16kMono.copyOf(outputSize)
                        _audioFlow.emit(emitBuf16k)
                    }
                } else {
                    // Zero or negative reads count toward the error limit instead of being
                    // emitted.
                    consecutiveReadErrors++
                    Log.w(tag, "AudioRecord.read returned $readSize (Error: $consecutiveReadErrors)")

                    // Lifecycle monitor: log state every 25 consecutive failures
                    if (consecutiveReadErrors % 25 == 0) {
                        // Every 25th failure in a row logs the recorder's state and recording
                        // state.
                        Log.e(tag, "Consecutive AudioRecord read errors reached $consecutiveReadErrors. State: ${record.state}, RecordingState: ${record.recordingState}")
                    }

                    // After 50 failures in a row (at least 49 pauses of 20 ms, about one second),
                    // the loop waits 200 ms, re-resolves devices and then breaks. When the
                    // re-evaluation kept the same device, capture is restarted here in its mode.
                    if (consecutiveReadErrors >= 50) {
                        Log.e(tag, "AudioRecord encountered sustained read errors ($consecutiveReadErrors). Triggering hardware re-evaluation.")
                        delay(200)
                        evaluateAudioDevices()
                        if (recordingJob === coroutineContext[Job]) {
                            val monitoring = isMonitoringOnly
                            stopCaptureInternal()
                            startCaptureInternal(scope, monitoring)
                        }
                        break
                    }
                    // Short pause so a failing read does not spin the loop.
                    delay(20) // backoff on error
                }
            }
        }
    }

    /**
     * Public stop that ends either capture or monitoring.
     */
    fun stopCapture() {
        stopCaptureInternal()
    }

    private fun stopCaptureInternal() {
        // Flags are cleared before the cancel so the loop also exits through its own condition.
        isRecording = false
        isMonitoringOnly = false
        // cancel returns without waiting for the loop to finish.
        recordingJob?.cancel()
        recordingJob = null

        // An exception from stop or release is logged. The finally block still drops the reference
        // and resets every meter to its idle value.
        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.e(tag, "Error releasing AudioRecord", e)
        } finally {
            audioRecord = null
            _audioLevelDbfs.value = AudioMath.MIN_DBFS
            _speakerLeftDbfs.value = AudioMath.MIN_DBFS
            _speakerRightDbfs.value = AudioMath.MIN_DBFS
            _isSignalDetected.value = false
            _isSpeakerLeftSignalDetected.value = false
            _isSpeakerRightSignalDetected.value = false
            _isStereoInputActive.value = false
            // Diagnostics keep the last session's sample rate, channel count and route; only
            // status, signal and level are reset.
            _captureDiagnostics.value = _captureDiagnostics.value.copy(
                status = "Inaktiv",
                signalDetected = false,
                levelDbfs = AudioMath.MIN_DBFS
            )
        }
    }

    /**
     * Safely tears down all native system resources and listeners.
     */
    fun teardown() {
        // Stops capture first, then drops the scope so a later device event cannot relaunch
        // capture, then unregisters the callback; nothing in this class registers it again.
        stopCaptureInternal()
        activeRecordingScope = null
        try {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
        } catch (e: Exception) {
            Log.e(tag, "Error unregistering AudioDeviceCallback", e)
        }
    }
}
