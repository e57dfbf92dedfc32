/*
 * Parses a ROM header's fixed fields and, when scanning the whole file, fingerprints it.
 * readHeader reads only the header. read(file) and verify stream the file through scan, which
 * feeds the header and each later chunk into CRC32, SHA-1 and optionally SHA-256, then parses the
 * header with read(header). Short or missing files give null.
 */
package com.melravia.app

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.CRC32

object GbaRomMetadataReader {
    /**
     * Every path needs these 0xC0 bytes, because read(header) uses offsets up to 0xBD.
     */
    private const val HEADER_SIZE = 0xC0
    /**
     * Compared with header bytes 4 through 0x9F, so it must stay 0x9C bytes long.
     */
    private val BOOT_LOGO = intArrayOf(
        0x24, 0xFF, 0xAE, 0x51, 0x69, 0x9A, 0xA2, 0x21, 0x3D, 0x84, 0x82, 0x0A, 0x84, 0xE4,
        0x09, 0xAD, 0x11, 0x24, 0x8B, 0x98, 0xC0, 0x81, 0x7F, 0x21, 0xA3, 0x52, 0xBE, 0x19,
        0x93, 0x09, 0xCE, 0x20, 0x10, 0x46, 0x4A, 0x4A, 0xF8, 0x27, 0x31, 0xEC, 0x58, 0xC7,
        0xE8, 0x33, 0x82, 0xE3, 0xCE, 0xBF, 0x85, 0xF4, 0xDF, 0x94, 0xCE, 0x4B, 0x09, 0xC1,
        0x94, 0x56, 0x8A, 0xC0, 0x13, 0x72, 0xA7, 0xFC, 0x9F, 0x84, 0x4D, 0x73, 0xA3, 0xCA,
        0x9A, 0x61, 0x58, 0x97, 0xA3, 0x27, 0xFC, 0x03, 0x98, 0x76, 0x23, 0x1D, 0xC7, 0x61,
        0x03, 0x04, 0xAE, 0x56, 0xBF, 0x38, 0x84, 0x00, 0x40, 0xA7, 0x0E, 0xFD, 0xFF, 0x52,
        0xFE, 0x03, 0x6F, 0x95, 0x30, 0xF1, 0x97, 0xFB, 0xC0, 0x85, 0x60, 0xD6, 0x80, 0x25,
        0xA9, 0x63, 0xBE, 0x03, 0x01, 0x4E, 0x38, 0xE2, 0xF9, 0xA2, 0x34, 0xFF, 0xBB, 0x3E,
        0x03, 0x44, 0x78, 0x00, 0x90, 0xCB, 0x88, 0x11, 0x3A, 0x94, 0x65, 0xC0, 0x7C, 0x63,
        0x87, 0xF0, 0x3C, 0xAF, 0xD6, 0x25, 0xE4, 0x8B, 0x38, 0x0A, 0xAC, 0x72, 0x21, 0xD4,
        0xF8, 0x07
    ).map { it.toByte() }.toByteArray()

    /**
     * Loops because a read may return fewer bytes than asked. It returns null if the stream ends
     * early, and nothing is hashed.
     */
    fun readHeader(file: File): GbaRomMetadata? {
        if (!file.isFile || file.length() < HEADER_SIZE) return null
        val header = ByteArray(HEADER_SIZE)
        file.inputStream().use { input ->
            var offset = 0
            while (offset < HEADER_SIZE) {
                val read = input.read(header, offset, HEADER_SIZE - offset)
                if (read < 0) return null
                offset += read
            }
        }
        return read(header)
    }

    fun read(file: File): GbaRomMetadata? = scan(file, computeSha256 = false)?.metadata

    fun verify(file: File): VerifiedGbaRom? = scan(file, computeSha256 = true)

    /**
     * Because use is inline, return null leaves scan while the stream is still closed.
     */
    private fun scan(file: File, computeSha256: Boolean): VerifiedGbaRom? {
        if (!file.isFile || file.length() < HEADER_SIZE) return null
        val header = ByteArray(HEADER_SIZE)
        val crc32 = CRC32()
        val sha1 = MessageDigest.getInstance("SHA-1")
        val sha256 = if (computeSha256) MessageDigest.getInstance("SHA-256") else null
        var size = 0L
        val initialMetadata = file.inputStream().use { input ->
            var offset = 0
            while (offset < HEADER_SIZE) {
                val read = input.read(header, offset, HEADER_SIZE - offset)
                if (read < 0) return null
                offset += read
            }
            crc32.update(header)
            sha1.update(header)
            sha256?.update(header)
            // Counts the header bytes already consumed, so a 0x100-byte file ends at 0xC0 plus
            // 0x40.
            size = HEADER_SIZE.toLong()
            val buffer = ByteArray(1024 * 128)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                crc32.update(buffer, 0, read)
                sha1.update(buffer, 0, read)
                sha256?.update(buffer, 0, read)
                size += read
            }
            read(header)
        } ?: return null
        // CRC32 and SHA-1 are uppercase hex, so a CRC of 0x1A2B becomes 00001A2B. SHA-256 is
        // lowercase and is computed only for verify.
        return VerifiedGbaRom(
            metadata = initialMetadata.copy(
                crc32 = "%08X".format(crc32.value),
                sha1 = sha1.digest().joinToString("") { "%02X".format(it) }
            ),
            sha256 = sha256?.digest()?.joinToString("") { "%02x".format(it) }.orEmpty(),
            size = size
        )
    }

    /**
     * A game or maker code that isn't all uppercase letters or digits becomes null.
     */
    fun read(header: ByteArray): GbaRomMetadata? {
        if (header.size < HEADER_SIZE) return null
        val title = ascii(header, 0xA0, 12)
        val gamePart = ascii(header, 0xAC, 4)?.takeIf { it.matches(Regex("[A-Z0-9]{4}")) }
        val makerCode = ascii(header, 0xB0, 2)?.takeIf { it.matches(Regex("[A-Z0-9]{2}")) }
        val version = header[0xBC].toInt() and 0xFF
        val complement = header[0xBD].toInt() and 0xFF
        var checksum = 0
        // Subtracts bytes 0xA0 through 0xBC, then 0x19, modulo 256. If all those bytes are zero,
        // the result is 0xE7, which must equal byte 0xBD.
        for (i in 0xA0..0xBC) checksum = (checksum - (header[i].toInt() and 0xFF)) and 0xFF
        checksum = (checksum - 0x19) and 0xFF
        // The checksum must always match. Byte 0xB2 and BOOT_LOGO matter only when there is no
        // well-formed game code.
        val headerValid = checksum == complement && (gamePart != null || (
            (header[0xB2].toInt() and 0xFF) == 0x96 &&
                header.copyOfRange(4, 0xA0).contentEquals(BOOT_LOGO)
            ))
        return GbaRomMetadata(title, gamePart, makerCode, version, headerValid)
    }

    /**
     * Cuts at the first 0x00 or 0xFF and trims. It returns null if nothing is left or any
     * character is outside 0x20..0x7E, so 'A','B',0x00,'C' gives "AB".
     */
    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String? =
        bytes.copyOfRange(offset, offset + length)
            .takeWhile { it.toInt() != 0 && (it.toInt() and 0xFF) != 0xFF }
            .map { (it.toInt() and 0xFF).toChar() }
            .joinToString("")
            .trim()
            .takeIf { text ->
                text.isNotBlank() && text.all { character ->
                    character.code in 0x20..0x7E
                }
            }
}
