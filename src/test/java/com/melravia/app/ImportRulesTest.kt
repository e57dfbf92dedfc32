/*
 * Exercises the import rules on small generated inputs. Archives are built in memory with chosen
 * entry names, contents and name charset, written to a temporary directory, and passed to
 * SingleRomZipExtractor, whose result or RomZipRejection is asserted. Synthetic ROMs come from the
 * companion's rom helper, which zeroes the header, writes its fields and then the checksum, so any
 * later header edit needs fixChecksum again. The other tests call the name policies, header reader
 * and cover-name parser directly.
 */
package com.melravia.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ImportRulesTest {
    /**
     * JUnit 4 builds a new instance per test method, so each test gets its own directory.
     */
    private val dir: File = Files.createTempDirectory("import-rules").toFile()

    private fun zip(name: String, vararg entries: Pair<String, ByteArray>, charset: Charset = Charsets.UTF_8): File {
        val bytes = ByteArrayOutputStream()
        // Bytes are read only after use closes the stream, since closing writes the archive's
        // central directory.
        ZipOutputStream(bytes, charset).use { out ->
            entries.forEach { (entry, data) -> out.putNextEntry(ZipEntry(entry)); out.write(data); out.closeEntry() }
        }
        return File(dir, name).apply { writeBytes(bytes.toByteArray()) }
    }

    /**
     * Yields null when extraction succeeds; any exception other than RomZipException still fails
     * the test.
     */
    private fun rejection(archive: File, limits: SingleRomZipExtractor.Limits = SingleRomZipExtractor.Limits()): RomZipRejection? =
        try {
            SingleRomZipExtractor(limits).extract(archive, File(dir, "out.gba"), archive.name)
            null
        } catch (e: RomZipException) {
            // Every refusal checked here must also leave no output file behind.
            assertFalse(File(dir, "out.gba").exists())
            e.rejection
        }

    @Test
    fun zipWithOneRomIsExtractedBesideOtherFiles() {
        val data = rom("ZIPPED", "AZPE")
        val target = File(dir, "out.gba")
        // The text file and the folder prefix are ignored; the display name is the entry's last
        // path segment.
        val extracted = SingleRomZipExtractor().extract(
            zip("pack.zip", "readme.txt" to "hi".toByteArray(), "roms/Zipped Game.gba" to data), target, "pack.zip",
        )
        assertEquals("Zipped Game.gba", extracted.displayName)
        assertEquals(data.size.toLong(), extracted.size)
        assertEquals(RomCommitJournal.sha256(target), extracted.sha256)
        // A legacy-encoded entry name is decoded when it matches the archive's own name.
        val legacy = zip("宝可梦.zip", "宝可梦.gba" to data, charset = Charset.forName("GBK"))
        assertEquals("宝可梦.gba", SingleRomZipExtractor().extract(legacy, target, "宝可梦.zip").displayName)
    }

    @Test
    fun zipsOutsideTheRulesAreRefusedWithTheirReason() {
        val data = rom("ZIPPED", "AZPE")
        assertEquals(RomZipRejection.MULTIPLE_ROMS, rejection(zip("two.zip", "a.gba" to data, "b.gba" to rom("B", "ABBE"))))
        assertEquals(RomZipRejection.MISSING_ROM, rejection(zip("none.zip", "a.txt" to data)))
        assertEquals(RomZipRejection.EMPTY_ROM, rejection(zip("empty.zip", "a.gba" to ByteArray(0))))
        assertEquals(RomZipRejection.UNSAFE_PATH, rejection(zip("up.zip", "../a.gba" to data)))
        assertEquals(RomZipRejection.NESTED_ARCHIVE, rejection(zip("nest.zip", "a.gba" to data, "more.7z" to data)))
        // Raw ROM bytes under a .zip name are no zip at all.
        assertEquals(RomZipRejection.INVALID_ARCHIVE, rejection(File(dir, "plain.zip").apply { writeBytes(data) }))
        // 256 KiB of zeros deflates to a tiny entry, so this one archive trips each limit lowered
        // alone: ratio 10, a 1024-byte ROM cap against 262144 bytes, and a 16-byte archive cap.
        val zeros = zip("bomb.zip", "a.gba" to ByteArray(256 * 1024))
        assertEquals(RomZipRejection.SUSPICIOUS_COMPRESSION, rejection(zeros, SingleRomZipExtractor.Limits(maxCompressionRatio = 10)))
        assertEquals(RomZipRejection.ROM_TOO_LARGE, rejection(zeros, SingleRomZipExtractor.Limits(maxRomBytes = 1024)))
        assertEquals(RomZipRejection.ARCHIVE_TOO_LARGE, rejection(zeros, SingleRomZipExtractor.Limits(maxArchiveBytes = 16)))
    }

    @Test
    fun headerWithoutGameCodeNeedsChecksumAndBootLogo() {
        val logo = rom("HOMEBREW", null).copyOf()
        val withoutLogo = GbaRomMetadataReader.read(logo)!!
        assertNull(withoutLogo.gameCode)
        // The checksum holds, but without a game code the boot logo must be there too.
        assertFalse(withoutLogo.headerValid)
        assertFalse(GbaRomValidationPolicy.accepts(withoutLogo))
        val bootLogo = BOOT_LOGO
        // The reader's own logo is copied in at offset 4, inside the area rom zeroed.
        bootLogo.copyInto(logo, 4)
        // 0xB2 lies in the checksummed range 0xA0..0xBC, so the checksum is recomputed next.
        logo[0xB2] = 0x96.toByte()
        fixChecksum(logo)
        assertTrue(GbaRomValidationPolicy.accepts(GbaRomMetadataReader.read(logo)))
        // A file shorter than the header is no ROM.
        assertNull(GbaRomMetadataReader.readHeader(File(dir, "short.gba").apply { writeBytes(ByteArray(0xBF)) }))
    }

    @Test
    fun releaseNotesAndNumbersFollowTheImportRules() {
        assertTrue(ImportNameTextPolicy.isImportReleaseDescription("T+Eng1.0"))
        assertTrue(ImportNameTextPolicy.isImportReleaseDescription("English translation v1.2 by Someone"))
        assertTrue(ImportNameTextPolicy.isReleaseDescription("Unreleased"))
        // Font layout notes count as release notes only for imports.
        assertTrue(ImportNameTextPolicy.isImportReleaseDescription("Large font"))
        assertFalse(ImportNameTextPolicy.isReleaseDescription("Large font"))
        assertTrue(ImportNameTextPolicy.isContentQualifier("Hack"))
        assertFalse(ImportNameTextPolicy.isContentQualifier("Unreleased"))
        // A valid date is a version; other long numbers are unexplained.
        assertTrue(ImportNameTextPolicy.isImportReleaseDescription("20240131"))
        assertFalse(ImportNameTextPolicy.isImportReleaseDescription("20241331"))
        // Month 13 makes these digits no date, so they fall to the unexplained-number rule.
        assertTrue(ImportNameTextPolicy.isUnexplainedNumber("20241331"))
        assertTrue(ImportNameTextPolicy.isUnexplainedNumber("123"))
        assertFalse(ImportNameTextPolicy.isUnexplainedNumber("v123"))
        assertTrue(ImportNameTextPolicy.isEditionSuffix("DX 2"))
        assertFalse(ImportNameTextPolicy.isEditionSuffix("Gold"))
        // Progress counts only when a listed group is among the known ones, here matched from
        // lower case.
        assertTrue(ImportNameTextPolicy.isTranslationProgress("Chapter 3", listOf("Team A"), setOf("team a")))
        assertFalse(ImportNameTextPolicy.isTranslationProgress("Chapter 3", listOf("Team B"), setOf("team a")))
        // A tag comes off only as a whole trailing word.
        assertEquals("Kitten", NameOrganizationCatalog.clean("Kitten"))
        assertEquals("Kitten", NameOrganizationCatalog.clean("Kitten T+Eng"))
    }

    @Test
    fun aLanguageLabelInsideATranslatorGroupNameLeavesWithTheGroup() {
        // The group name leaves as one tag, taking its language label out of the title with it.
        val parts = CoverFileEvidence.extract("Golden Sun 星空汉化组 中文版")
        assertEquals("Golden Sun", parts.title)
        assertTrue(parts.tags.containsAll(setOf("group:星空汉化组", "supports:zh")))
    }

    @Test
    fun brokenZipNameIsReplacedOnlyWhenOrganizingAndConfirmed() {
        val organize = ImportNameChoice(ImportNameMode.ORGANIZE)
        assertTrue(ImportSourceNamePolicy.needsRescue("Download_12.zip"))
        assertFalse(ImportSourceNamePolicy.needsRescue("my download.zip"))
        // The inner name replaces the archive name only in ORGANIZE mode, for a source needing
        // rescue, when confirm returns true; the next three lines each break one condition.
        assertEquals("Real Game.gba", ImportSourceNamePolicy.select("download.zip", "Real Game.gba", organize) { true })
        assertEquals("download.zip", ImportSourceNamePolicy.select("download.zip", "Real Game.gba", organize) { false })
        assertEquals("download.zip", ImportSourceNamePolicy.select("download.zip", "Real Game.gba", ImportNameChoice(ImportNameMode.KEEP)) { true })
        assertEquals("Good.zip", ImportSourceNamePolicy.select("Good.zip", "Real Game.gba", organize) { true })
        try {
            // fail runs only if validateName returns instead of throwing.
            SingleImportPolicy.validateName("game.7z")
            fail()
        } catch (_: IllegalArgumentException) {
        }
    }

    companion object {
        /**
         * Reads the reader's private BOOT_LOGO by reflection from its object instance.
         */
        val BOOT_LOGO = GbaRomMetadataReader::class.java.getDeclaredField("BOOT_LOGO")
            .apply { isAccessible = true }.get(GbaRomMetadataReader) as ByteArray

        /**
         * Byte 0xBD becomes minus the sum of bytes 0xA0..0xBC, minus 0x19, modulo 256; with all
         * those bytes zero it is 0xE7.
         */
        fun fixChecksum(rom: ByteArray) {
            var sum = 0
            for (i in 0xA0..0xBC) sum = (sum - (rom[i].toInt() and 0xFF)) and 0xFF
            rom[0xBD] = ((sum - 0x19) and 0xFF).toByte()
        }

        /** A ROM with a valid header; fill sets the body, so different fills give different hashes. */
        fun rom(title: String, code: String?, fill: Int = 1, size: Int = 1024): ByteArray = ByteArray(size) { fill.toByte() }.also { rom ->
            ByteArray(0xC0 - 4).copyInto(rom, 4)
            // Bytes 4..0xBF were just zeroed, so these fields and the checksum are the only
            // nonzero header bytes.
            title.toByteArray().copyInto(rom, 0xA0)
            code?.toByteArray()?.copyInto(rom, 0xAC)
            "01".toByteArray().copyInto(rom, 0xB0)
            // Goes last because the checksum covers the title, code and 0xB0 bytes written above.
            fixChecksum(rom)
        }
    }
}
