/*
 * Converts 16-bit PCM captured at 48 kHz into normalized 16 kHz floats for speech input, with
 * helpers for stereo mixing and level measurement. Each downsampling routine starts a window at
 * every third input sample, weights it 0.25/0.5/0.25, scales by 32768, clamps to [-1, 1], writes
 * it and accumulates squares. Each returns the count written paired with the block's RMS level in
 * dBFS from calculateDbfs. Stereo input is interleaved left/right, and mixStereoFrame applies the
 * same dominant-channel rule as stereoToMono.
 */
package com.alvodex.ojtranslator.core.audio

import kotlin.math.abs

/**
 * Audio Resampler for USB Audio Capture
 * 
 * Handles 48kHz -> 16kHz resampling using a simple 3-tap FIR filter.
 */
object AudioResampler {
    // Native USB Sample Rate
    const val NATIVE_USB_SAMPLE_RATE = 48000
    // Target STT Rate
    const val TARGET_STT_SAMPLE_RATE = 16000
    /**
     * Three input samples per output sample; every window index below assumes this ratio.
     */
    const val DECIMATION_FACTOR = 3 // 48kHz / 16kHz
    
    // Scale for short to float conversion
    private const val MAX_PCM_16 = 32768.0f
    
    // Minimum dBFS value
    const val MIN_DBFS = -100.0f
    /**
     * Floor on RMS before the logarithm; 1e-5 maps to exactly -100 dBFS, matching MIN_DBFS.
     */
    private const val EPSILON = 1e-5
    
    fun stereoToMono(stereoInput: ShortArray, stereoCount: Int, monoOutput: ShortArray): Int {
        // Only whole frames count, so an odd trailing sample is ignored, and output capacity caps
        // the result, e.g. 7 samples into a 2-slot output give 2.
        val monoCount = minOf(stereoCount / 2, monoOutput.size)
        
        for (i in 0 until monoCount) {
            val left = stereoInput[i * 2].toInt()
            val right = stereoInput[i * 2 + 1].toInt()
            
            // Intelligente Mischung:
            // Wenn ein Kanal deutlich lauter ist als der andere, nimm nur diesen.
            val leftAbs = abs(left)
            val rightAbs = abs(right)
            
            // A channel is used alone only when it is over four times louder and the other stays
            // under 400; e.g. 1000 and 100 give 1000, but 1000 and 300 give the truncated average
            // 650.
            val mixed = when {
                // Nehme links, wenn es deutlich lauter als rechts ist
                leftAbs > rightAbs * 4 && rightAbs < 400 -> left
                // Nehme rechts, wenn es deutlich lauter als links ist
                rightAbs > leftAbs * 4 && leftAbs < 400 -> right
                // Ansonsten Durchschnitt (für normale zentrierte Stimme)
                else -> (left + right) / 2
            }
            
            // Coerce to short range to prevent overflow
            val safeMixed = mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            monoOutput[i] = safeMixed.toShort()
        }
        // Only the first monoCount slots of monoOutput are written.
        return monoCount
    }

    /**
     * Downsamples 48kHz INT16 mono to 16kHz FLOAT using a 3-tap FIR filter.
     */
    fun downsample48kMonoTo16kFloats(
        input48k: ShortArray,
        count48k: Int,
        output16k: FloatArray
    ): Pair<Int, Float> {
        // e.g. 960 input samples give 320 outputs, reduced to the output size if that is smaller;
        // fewer than 3 samples return zero and the silent level.
        val targetCount = minOf(count48k / DECIMATION_FACTOR, output16k.size)
        if (targetCount <= 0) return Pair(0, MIN_DBFS)

        var sumSquares = 0.0
        
        for (i in 0 until targetCount) {
            val sourceIndex = i * DECIMATION_FACTOR
            // FIR Filter: [0.25, 0.5, 0.25]
            // Center tap is at index + 1
            
            val p1 = input48k[sourceIndex].toFloat()
            val p2 = input48k[sourceIndex + 1].toFloat()
            val p3 = input48k[minOf(sourceIndex + 2, count48k - 1)].toFloat()
            
            // The weights sum to 1, so a steady input of 16384 becomes 0.5 after scaling.
            val filtered = (p1 * 0.25f + p2 * 0.5f + p3 * 0.25f) / MAX_PCM_16
            val finalValue = filtered.coerceIn(-1.0f, 1.0f)
            
            output16k[i] = finalValue
            sumSquares += finalValue * finalValue
        }

        // RMS covers only the written samples, e.g. a steady 0.1 gives RMS 0.1 and -20 dBFS.
        val rms = Math.sqrt(sumSquares / targetCount)
        val dbfs = calculateDbfs(rms)
        
        return Pair(targetCount, dbfs)
    }

    /**
     * Processes interleaved stereo 48kHz directly to mono 16kHz FLOAT.
     */
    fun processStereo48kToMono16k(
        stereo48k: ShortArray,
        stereoCount: Int,
        output16k: FloatArray
    ): Pair<Int, Float> {
        // Frames are left/right pairs, so frame indices are doubled when reading the buffer.
        val countFrames = stereoCount / 2
        val targetCount = minOf(countFrames / DECIMATION_FACTOR, output16k.size)
        if (targetCount <= 0) return Pair(0, MIN_DBFS)

        var sumSquares = 0.0
        
        for (i in 0 until targetCount) {
            val srcIdx = i * DECIMATION_FACTOR
            
            // Mix first of 3 frames
            val v1 = mixStereoFrame(stereo48k, srcIdx)
            // Mix second of 3 frames
            val v2 = mixStereoFrame(stereo48k, srcIdx + 1)
            // Mix third of 3 frames
            val v3 = mixStereoFrame(stereo48k, minOf(srcIdx + 2, countFrames - 1))
            
            val filtered = (v1 * 0.25f + v2 * 0.5f + v3 * 0.25f) / MAX_PCM_16
            val finalValue = filtered.coerceIn(-1.0f, 1.0f)
            
            output16k[i] = finalValue
            sumSquares += finalValue * finalValue
        }

        val rms = Math.sqrt(sumSquares / targetCount)
        val dbfs = calculateDbfs(rms)
        
        return Pair(targetCount, dbfs)
    }

    /**
     * Extracts a single channel from interleaved stereo directly to mono 16kHz FLOAT.
     * Channel index 0 = Left, any other value = Right
     */
    fun extractAndDownsampleChannel(
        stereo48k: ShortArray,
        stereoCount: Int,
        channelIndex: Int,
        output16k: FloatArray
    ): Pair<Int, Float> {
        val countFrames = stereoCount / 2
        val targetCount = minOf(countFrames / DECIMATION_FACTOR, output16k.size)
        if (targetCount <= 0) return Pair(0, MIN_DBFS)

        // Any nonzero channelIndex, including a negative one, selects the right channel.
        val chanOffset = if (channelIndex == 0) 0 else 1
        var sumSquares = 0.0
        
        for (i in 0 until targetCount) {
            val srcIdx = i * DECIMATION_FACTOR
            
            // Read exactly one channel, spacing by stride 2
            val v1 = stereo48k[srcIdx * 2 + chanOffset].toFloat()
            // Frame f, channel c sits at index 2f + c; e.g. frame 4, right channel is index 9.
            val v2 = stereo48k[(srcIdx + 1) * 2 + chanOffset].toFloat()
            val v3 = stereo48k[minOf(srcIdx + 2, countFrames - 1) * 2 + chanOffset].toFloat()
            
            val filtered = (v1 * 0.25f + v2 * 0.5f + v3 * 0.25f) / MAX_PCM_16
            val finalValue = filtered.coerceIn(-1.0f, 1.0f)
            
            output16k[i] = finalValue
            sumSquares += finalValue * finalValue
        }

        val rms = Math.sqrt(sumSquares / targetCount)
        val dbfs = calculateDbfs(rms)
        
        return Pair(targetCount, dbfs)
    }

    /**
     * Float form of the stereoToMono rule; the average is not truncated, so 3 and 4 give 3.5.
     */
    private fun mixStereoFrame(buffer: ShortArray, frameIdx: Int): Float {
        val left = buffer[frameIdx * 2]
        val right = buffer[frameIdx * 2 + 1]
        val leftAbs = abs(left.toInt())
        val rightAbs = abs(right.toInt())
        return when {
            leftAbs > rightAbs * 4 && rightAbs < 400 -> left.toFloat()
            rightAbs > leftAbs * 4 && leftAbs < 400 -> right.toFloat()
            else -> (left + right) * 0.5f
        }
    }

    fun calculateDbfs(rms: Double): Float {
        // Silence or a negative value returns the floor instead of taking log10 of zero.
        if (rms <= 0.0) return MIN_DBFS
        // 20·log10(rms): full scale 1.0 gives 0 dBFS and 0.01 gives -40 dBFS.
        val dbfs = (20.0 * Math.log10(Math.max(rms, EPSILON))).toFloat()
        return maxOf(dbfs, MIN_DBFS)
    }
}
