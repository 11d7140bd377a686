/*
 * Turns 16-bit PCM into floats and measures level as RMS and dBFS, with silence reported as
 * MIN_DBFS.
 */
package com.alvodex.ojtranslator.core.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

object AudioMath {
    const val MIN_DBFS = -100f
    private const val MAX_PCM_16 = 32768f
    private const val EPSILON = 0.00001

    /**
     * Scales samples into -1..1, writes them to floatBuffer and returns dBFS. Only the smallest of
     * count and both buffer sizes is read. For example, all samples at 16384 give 0.5, which is
     * RMS 0.5 or about -6 dBFS.
     */
    fun pcm16ToNormalizedFloats(shortBuffer: ShortArray, floatBuffer: FloatArray, count: Int): Float {
        if (count <= 0) return MIN_DBFS
        val size = minOf(count, shortBuffer.size, floatBuffer.size)
        var sum = 0.0
        for (i in 0 until size) {
            val value = shortBuffer[i] / MAX_PCM_16
            floatBuffer[i] = value
            sum += value * value
        }
        return calculateDbfsFromRms(sqrt(sum / size).toFloat())
    }

    fun calculateRms(floatBuffer: FloatArray, count: Int): Float {
        if (count <= 0) return 0f
        val size = minOf(count, floatBuffer.size)
        var sum = 0.0
        for (i in 0 until size) {
            val sample = floatBuffer[i]
            sum += sample * sample
        }
        return sqrt(sum / size).toFloat()
    }

    /**
     * An RMS of 1.0 gives 0 dBFS. The floor of EPSILON gives -100 dB, the same as MIN_DBFS.
     */
    fun calculateDbfsFromRms(rms: Float): Float {
        if (rms <= 0f) return MIN_DBFS
        return (20.0 * log10(max(rms.toDouble(), EPSILON))).toFloat().coerceAtLeast(MIN_DBFS)
    }
}
