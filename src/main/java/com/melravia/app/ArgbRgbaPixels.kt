package com.melravia.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts ARGB pixels into a direct big-endian buffer holding RGBA bytes.
 */
object ArgbRgbaPixels {
    fun directBuffer(argb: IntArray): ByteBuffer {
        // Rotates left by 8 bits, so 0x80112233 (ARGB) becomes 0x11223380 (RGBA).
        val rgba = IntArray(argb.size) { index ->
            val pixel = argb[index]
            (pixel ushr 24) or (pixel shl 8)
        }
        // multiplyExact throws instead of wrapping on huge arrays, and big-endian order puts R in
        // the first byte.
        return ByteBuffer.allocateDirect(Math.multiplyExact(argb.size, 4))
            .order(ByteOrder.BIG_ENDIAN)
            .also { it.asIntBuffer().put(rgba) }
    }
}
