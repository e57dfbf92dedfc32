package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GbaRomRulesTest {
    private fun header(title: String, code: String?, fixChecksum: Boolean): ByteArray {
        val header = ByteArray(0xC0)
        title.toByteArray().copyInto(header, 0xA0)
        code?.toByteArray()?.copyInto(header, 0xAC)
        "01".toByteArray().copyInto(header, 0xB0)
        var sum = 0
        for (i in 0xA0..0xBC) sum = (sum - (header[i].toInt() and 0xFF)) and 0xFF
        header[0xBD] = (if (fixChecksum) (sum - 0x19) and 0xFF else 0x00).toByte()
        return header
    }

    @Test
    fun headerIsReadAndValidated() {
        val metadata = GbaRomMetadataReader.read(header("POCKET TEST", "AXVE", fixChecksum = true))!!
        assertEquals("POCKET TEST", metadata.internalTitle)
        assertEquals("AXVE", metadata.gameCode)
        assertTrue(metadata.headerValid)
        assertTrue(GbaRomValidationPolicy.accepts(metadata))
    }

    @Test
    fun badChecksumWithoutGameCodeIsRefused() {
        val metadata = GbaRomMetadataReader.read(header("HOMEBREW", null, fixChecksum = false))!!
        assertNull(metadata.gameCode)
        assertFalse(metadata.headerValid)
        assertFalse(GbaRomValidationPolicy.accepts(metadata))
        assertFalse(GbaRomValidationPolicy.accepts(null))
        // A well-formed game code alone is enough.
        assertTrue(GbaRomValidationPolicy.accepts(GbaRomMetadataReader.read(header("X", "BPEE", fixChecksum = false))))
    }
}
