/*
 * Turns an uploaded save into raw save bytes plus an optional game code and title. decode checks
 * the overall size first, then looks for a container signature. Input with neither signature must
 * pass GbaSaveImage.parse and is returned unchanged. SharkPort and GSV inputs are validated field
 * by field, and their payload is cut out, checked against GbaSaveImage.rawSizes and, for two
 * sizes, byte-swapped.
 */
package com.melravia.app

/**
 * Decodes bare GBA save images, SharkPort XPS containers and GSV containers. Damaged and
 * unknown containers fail with stable codes instead of being heuristically guessed.
 */
object SaveMigrationFormat {
    data class Decoded(
        val bytes: ByteArray,
        val code: String = "",
        val title: String = "",
        val container: Boolean = false
    )

    fun decode(input: ByteArray): Decoded {
        /**
         * Empty input and anything above MAX_ORIGINAL_BYTES fail before any header is read.
         */
        if (input.size !in 1..MAX_ORIGINAL_BYTES) {
            throw IllegalArgumentException("SAVE_FORMAT_UNSUPPORTED")
        }
        /**
         * A SharkPort input of 17 to 20 bytes passes this test but then fails as damaged, because
         * u32 at offset 17 needs 21 bytes.
         */
        val sharkPort = input.size >= 17 && ascii(input, 4, 13) == "SharkPortSave"
        val gsv = input.size >= 8 && ascii(input, 0, 8) == "ADVSAVEG"
        if (!sharkPort && !gsv) {
            return GbaSaveImage.parse(input)?.let { Decoded(input) }
                ?: throw IllegalArgumentException("SAVE_FORMAT_UNSUPPORTED")
        }
        val code: String
        val title: String
        var payload: ByteArray
        if (sharkPort) {
            if (u32(input, 0) != 13L || u32(input, 17) != (384L * 5) * 512) {
                throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
            }
            var p = 21
            // Skip three length-prefixed header strings.
            repeat(3) {
                val size = u32(input, p)
                p += 4
                // Comparing the Long size with the bytes left before advancing keeps p inside the
                // input and makes the toInt below lossless.
                if (size > input.size - p) throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
                p += size.toInt()
            }
            val length = u32(input, p).also { p += 4 }
            // The record must end exactly four bytes before the end of input, where the stored
            // checksum sits, so extra or missing trailing bytes count as damage.
            if (length < 28 || length > 131_072 + 28 || p + length + 4 != input.size.toLong()) {
                throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
            }
            title = ascii(input, p, 12)
            code = ascii(input, p + 12, 4)
            val length1 = length.toInt(); val end = p + length1
            // Rolling checksum over the 28-byte descriptor and the payload; descriptor bytes are
            // read unsigned, payload bytes signed.
            val expected = (p until end).fold(0L) { sum, index ->
                val value = if (index < p + 28) input[index].toInt() and 0xff else input[index].toInt()
                (sum + (value shl (((sum and 0xffff_ffffL) % 24).toInt()))) and 0xffff_ffffL
            }
            if (expected != u32(input, end)) throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
            payload = input.copyOfRange(p + 28, end)
        } else {
            if (input.size < 1072 || u32(input, 1068) != 0x12345678L) {
                throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
            }
            title = ascii(input, 12, 12)
            code = ""
            // The type word picks the only allowed payload length. For example, type 5 gives
            // 0x10000, so the whole file must be 1072 + 65536 = 66608 bytes.
            val size = when (u32(input, 28)) {
                2L -> 0x08000; 3L -> 0x00200; 4L -> 0x02000; 5L -> 0x10000; 6L -> 0x20000
                else -> throw IllegalArgumentException("SAVE_FORMAT_UNSUPPORTED")
            }
            if (input.size != 1072 + size) throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
            payload = input.copyOfRange(1072, input.size)
        }
        if (payload.size !in GbaSaveImage.rawSizes) {
            throw IllegalArgumentException("SAVE_FORMAT_UNSUPPORTED")
        }
        if (payload.size == 512 || payload.size == 8192) {
            // Reverse the byte order within each 8-byte word.
            payload = ByteArray(payload.size) { index ->
                val bit = index % 8
                // Output index i takes input index i/8*8 + 7 - i%8, so index 0 takes byte 7 and
                // index 9 takes byte 14.
                payload[index / 8 * 8 + 7 - bit]
            }
        }
        return Decoded(payload, code, title, true)
    }

    const val MAX_ORIGINAL_BYTES = 2_097_152

    private fun ascii(b: ByteArray, at: Int, size: Int) =
        String(b.copyOfRange(at, at + size), Charsets.US_ASCII).trimEnd('\u0000', ' ')

    /**
     * Reads four bytes little-endian into a Long so values above Int.MAX_VALUE stay positive; for
     * example, bytes 01 00 00 80 give 0x80000001.
     */
    private fun u32(b: ByteArray, at: Int): Long {
        if (at < 0 || at.toLong() + 4 > b.size) throw IllegalArgumentException("SAVE_CONTAINER_DAMAGED")
        return (0..3).fold(0L) { value, i -> value or ((b[at + i].toLong() and 0xff) shl (i * 8)) }
    }
}
