/*
 * Splits and rewrites save images of raw RAM, optionally followed by a 16-byte clock block. parse
 * checks the length and validRtc checks the clock. The other methods rebuild images through
 * Parts.encode and always return new arrays.
 */
package com.melravia.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate

object GbaSaveImage {
    const val RTC_BYTES = 16

    val rawSizes = setOf(512, 8192, 32768, 65536, 131072)

    /**
     * An exact length wins: 32768 is raw RAM, 32784 means 32768 plus a clock block, and 100 gives
     * null.
     */
    fun rawSize(length: Int): Int? =
        when {
            length in rawSizes -> length
            length - RTC_BYTES in rawSizes -> length - RTC_BYTES
            else -> null
        }

    data class Parts(val ram: ByteArray, val rtc: ByteArray?) {
        fun encode(): ByteArray = if (rtc == null) ram.copyOf() else ram + rtc
    }

    fun parse(bytes: ByteArray): Parts? {
        val rawSize = rawSize(bytes.size) ?: return null
        if (rawSize == bytes.size) return Parts(bytes.copyOf(), null)
        val rtc = bytes.copyOfRange(rawSize, bytes.size)
        // A bad clock block rejects the whole image.
        if (!validRtc(rtc)) return null
        return Parts(bytes.copyOf(rawSize), rtc)
    }

    /**
     * Bytes 0-6 are BCD year, month, day, weekday, hour, minute and second, byte 7 is the control
     * byte, and bytes 8-15 are a little-endian timestamp. Month and day are checked only by
     * LocalDate.
     */
    fun validRtc(rtc: ByteArray): Boolean {
        if (rtc.size != RTC_BYTES) return false
        val timestamp = ByteBuffer.wrap(rtc, 8, 8).order(ByteOrder.LITTLE_ENDIAN).long
        if (timestamp !in -62135596800L until 253402300800L) return false
        // An all-zero clock is valid only with a zero timestamp.
        if ((0..6).all { rtc[it] == 0.toByte() }) return timestamp == 0L
        val year = bcd(rtc[0].toInt() and 0xFF)
        val month = bcd(rtc[1].toInt() and 0xFF)
        val day = bcd(rtc[2].toInt() and 0xFF)
        if (year !in 0..99 || bcd(rtc[3].toInt() and 0xFF) !in 0..6 ||
            rtcHour(rtc) < 0 ||
            bcd(rtc[5].toInt() and 0xFF) !in 0..59 ||
            bcd(rtc[6].toInt() and 0xFF) !in 0..59
        ) return false
        return runCatching { LocalDate.of(year + 2000, month, day) }.isSuccess
    }

    /**
     * Returns 0..23, or -1 if invalid, and bit 0x40 is always refused. With 0x80 set, a control of
     * 1 or with bit 0x40 needs 12..23; otherwise 0..11 gets 12 added, so raw 0x83 with control 0
     * gives 15.
     */
    private fun rtcHour(rtc: ByteArray): Int {
        val rawHour = rtc[4].toInt() and 0xFF
        val control = rtc[7].toInt() and 0xFF
        if (rawHour and 0x40 != 0) return -1
        val hour = bcd(rawHour and 0x7F)
        if (hour !in 0..23) return -1
        if (rawHour and 0x80 == 0) return hour
        val twentyFourHour = control == 1 || control and 0x40 != 0
        return when {
            twentyFourHour -> hour.takeIf { it in 12..23 } ?: -1
            hour in 0..11 -> hour + 12
            else -> -1
        }
    }

    fun normalizeRtcForCore(rtc: ByteArray): ByteArray {
        require(validRtc(rtc))
        return rtc.copyOf().also { normalized ->
            val hour = rtcHour(rtc)
            normalized[4] = (hour / 10 * 0x10 + hour % 10).toByte()
        }
    }

    /**
     * Images without a clock are copied. If clock bytes 0-6 are all zero, it throws.
     */
    fun portable(bytes: ByteArray): ByteArray {
        val parts = requireNotNull(parse(bytes))
        val rtc = parts.rtc ?: return bytes.copyOf()
        if ((0..6).none { rtc[it] != 0.toByte() }) {
            throw IllegalArgumentException(UiResourceText.get(R.string.save_rtc_uninitialized_export, UiLanguage.CHINESE))
        }
        val normalized = normalizeRtcForCore(rtc)
        // A control byte of 1 is rewritten as the 24-hour flag (0x40).
        if (normalized[7] == 1.toByte()) normalized[7] = 0x40
        return Parts(parts.ram, normalized).encode()
    }

    /**
     * If incoming has no clock, it takes the clock from previous, when previous has one.
     */
    fun retainClock(previous: ByteArray?, incoming: ByteArray): ByteArray {
        val incomingParts = requireNotNull(parse(incoming))
        if (incomingParts.rtc != null || previous == null) return incoming.copyOf()
        val oldParts = requireNotNull(parse(previous))
        return Parts(incomingParts.ram, oldParts.rtc).encode()
    }

    private fun bcd(value: Int): Int {
        val low = value and 0x0F
        val high = value ushr 4
        // 0x59 gives 59, and a nibble above 9, as in 0x5A, gives -1.
        return if (low <= 9 && high <= 9) 10 * high + low else -1
    }
}
