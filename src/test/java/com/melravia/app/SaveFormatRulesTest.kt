/*
 * Checks several things about GBA save images: how they are recognised by length and an optional
 * 16-byte clock trailer, how they are exported and merged, and how their size meets a core's save
 * capacity. It also checks that the save-management archive round-trips and enforces its item and
 * size limits. Every case works on byte arrays built in place, with pmClock as the only clock
 * block.
 */
package com.melravia.app

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class SaveFormatRulesTest {
    // 2024-03-15 15:30:45, the hour carrying the 0x80 flag under a 24-hour control byte of 1,
    // then a little-endian timestamp.
    private val pmClock = byteArrayOf(0x24, 0x03, 0x15, 0x05, 0x95.toByte(), 0x30, 0x45, 0x01, 1, 0, 0, 0, 0, 0, 0, 0)

    @Test
    fun saveImagesAreParsedByLengthAndClock() {
        // A bare 8,192-byte save parses with no clock; the same bytes plus 16 clock bytes return
        // exactly those bytes as rtc.
        assertNull(GbaSaveImage.parse(ByteArray(8192))!!.rtc)
        assertArrayEquals(pmClock, GbaSaveImage.parse(ByteArray(8192) + pmClock)!!.rtc)
        // An hour of 0x25 is no clock, and 1000 bytes is no GBA capacity.
        assertNull(GbaSaveImage.parse(ByteArray(8192) + pmClock.copyOf().also { it[4] = 0x25 }))
        assertNull(GbaSaveImage.parse(ByteArray(1000)))
        // Export writes the clock in 24-hour form; an unset clock is refused.
        val portable = GbaSaveImage.portable(ByteArray(8192) + pmClock)
        // The hour byte 0x95 comes back as 0x15, with the 0x80 flag cleared.
        assertEquals(0x15, portable[8192 + 4].toInt())
        assertEquals(0x40, portable[8192 + 7].toInt())
        // All-zero clock bytes count as an unset clock.
        assertThrows(IllegalArgumentException::class.java) { GbaSaveImage.portable(ByteArray(8192 + 16)) }
        // A save without a clock takes the one already stored.
        val retained = GbaSaveImage.retainClock(ByteArray(8192) + pmClock, ByteArray(8192) { 7 })
        assertArrayEquals(ByteArray(8192) { 7 } + pmClock, retained)
    }

    @Test
    fun capacityDecidesCompatibility() {
        fun check(bytes: ByteArray, core: Int) = GbaSaveRamCapacityPolicy.preflight(bytes, core).compatibility
        assertEquals(SaveRamCompatibility.EXACT, check(ByteArray(32768), 32768))
        assertEquals(SaveRamCompatibility.ADAPTED, check(ByteArray(8192), 32768))
        // A 65,536-byte image still adapts to a 32,768-byte core when its upper half is all 0xFF;
        // with 1s in that half it is INVALID.
        assertEquals(SaveRamCompatibility.ADAPTED, check(ByteArray(32768) + ByteArray(32768) { -1 }, 32768))
        assertEquals(SaveRamCompatibility.INVALID, check(ByteArray(65536) { 1 }, 32768))
        // A clock trailer on a save already at core size makes it INVALID.
        assertEquals(SaveRamCompatibility.INVALID, check(ByteArray(32768) + pmClock, 32768))
        assertEquals(SaveRamCompatibility.INVALID, check(ByteArray(1000), 32768))
    }

    @Test
    fun archivesKeepTheirLimits() {
        // Two 8,192-byte records, each filled with its own index, so they differ and can be told
        // apart after decoding.
        val records = (1..2).map { index ->
            val bytes = ByteArray(8192) { index.toByte() }
            SaveManagementArchive.Record(
                SaveManagementModel.Entry("save-$index", "game", SaveManagementModel.Kind.SAV,
                    content = SaveManagementJournal.digest(bytes), size = bytes.size.toLong()),
                bytes,
            )
        }
        val archive = ByteArrayOutputStream().also { SaveManagementArchive.encode(records, it) }.toByteArray()
        val decoded = SaveManagementArchive.decode(archive.inputStream())
        assertEquals(records.map { it.entry.id }, decoded.map { it.entry.id })
        assertArrayEquals(records[1].bytes, decoded[1].bytes)
        // Each limit below is smaller than what the two-record archive needs: one item, 10,000
        // expanded bytes where the records alone hold 16,384, and a read limit of 4,096.
        val oneItem = SaveManagementTransferLimits.Limits(items = 1)
        assertThrows(IllegalArgumentException::class.java) {
            SaveManagementArchive.encodeEach(2, records.asSequence(), ByteArrayOutputStream(), oneItem)
        }
        assertThrows(IllegalArgumentException::class.java) {
            SaveManagementArchive.decodeEachLimited(archive.inputStream(), oneItem) { }
        }
        assertThrows(IllegalArgumentException::class.java) {
            SaveManagementArchive.decodeEachLimited(archive.inputStream(), SaveManagementTransferLimits.Limits(expandedBytes = 10_000)) { }
        }
        assertThrows(IllegalArgumentException::class.java) {
            SaveManagementArchive.decodeEachWithReadLimit(archive.inputStream(), SaveManagementTransferLimits.Limits(), { 4096 }) { }
        }
    }
}
