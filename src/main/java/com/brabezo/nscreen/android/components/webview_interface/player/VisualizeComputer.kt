/*
 * Turns raw audio byte buffers into level values for metering, with no state between calls.
 * computeAmp reads little-endian 16-bit samples, and computeAmp2 treats each byte as a signed
 * 8-bit sample. computeEnergy sums squared values, and computeEnergyRatio scales that sum by
 * 32768.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import kotlin.math.abs

object VisualizeComputer {

    fun computeAmp2(data: ByteArray): Double {
        var amp = 0.0
        for (i in data.indices) {
            val v = abs(data[i].toDouble())
            amp += v
        }
        // This is the mean absolute byte over 128, so bytes {64, -64} give 128 / 256 = 0.5.
        return amp / (data.size * 128)
    }

    fun computeAmp(data: ByteArray): Double {
        var amp = 0.0
        for (i in 0 until data.size / 2) {
            // Little-endian 16-bit samples: low byte first.
            val v = ((data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xFF)).toShort() / 32768.0
            amp += abs(v)
        }
        // This is the mean of |sample| / 32768, so bytes 0x00, 0x40 give 16384 / 32768 = 0.5.
        return amp / (data.size / 2)
    }

    fun computeEnergyRatio(data: ByteArray, pcm: Boolean): Double {
        val energy = computeEnergy(data, pcm)
        val ratio = energy / 32768.0
        // A ratio above 1 returns 0, not 1.
        return if (ratio > 1.0) 0.0 else ratio
    }

    fun computeEnergy(data: ByteArray, pcm: Boolean): Int {
        if (data.isEmpty()) return 0

        var energy = 0
        if (pcm) {
            for (cnt in data.indices) {
                // Bytes are read as unsigned 8-bit values centred on 128, so 0x80 gives 0 and 0xFF
                // gives 127.
                val unsignedValue = (data[cnt].toInt() and 0xFF) - 128
                energy += unsignedValue * unsignedValue
            }
        } else {
            // Here signed bytes are squared two at a time.
            energy = data[0] * data[0] + data[1] * data[1]
            var cnt = 2
            while (cnt < data.size) {
                energy += data[cnt] * data[cnt] + data[cnt + 1] * data[cnt + 1]
                cnt += 2
            }
        }
        return energy
    }
}
