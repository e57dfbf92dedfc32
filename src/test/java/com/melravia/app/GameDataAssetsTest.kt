package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameDataAssetsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun header(code: String): GbaRomMetadata {
        val header = ByteArray(0xC0)
        "SAMPLE".toByteArray().copyInto(header, 0xA0)
        code.toByteArray().copyInto(header, 0xAC)
        "01".toByteArray().copyInto(header, 0xB0)
        var sum = 0
        for (i in 0xA0..0xBC) sum = (sum - (header[i].toInt() and 0xFF)) and 0xFF
        header[0xBD] = ((sum - 0x19) and 0xFF).toByte()
        return GbaRomMetadataReader.read(header)!!
    }

    @Test
    fun catalogIdentifiesHeaderByGameCodeAndByChecksum() {
        val database = GbaGameDatabase(app)
        val size = 8L shl 20
        val hint = database.identify(header("Z01C"), size)
        assertEquals(GameIdentityMatch.SERIAL_HINT, hint.match)
        assertEquals("Sample 001 (China)", hint.title)
        assertEquals("示例 001", hint.curatedTitle?.title)
        assertEquals("melravia-sample-1+names-v1+titles-melravia-sample-1", hint.catalogVersion)

        val exact = database.identify(header("Z01C").copy(crc32 = "aa7a488f"), size)
        assertEquals(GameIdentityMatch.CRC_EXACT, exact.match)
        assertEquals("Sample 001 (Japan)", exact.title)
        assertNull(exact.curatedTitle)

        val unknown = database.identify(header("Q9Q9"), size)
        assertNull(unknown.match)
        assertTrue(unknown.coverCandidates.isEmpty())
    }

    @Test
    fun nameCatalogAndTextAssetsLoad() {
        val names = GameNameData.load(app)
        assertEquals("melravia-sample-1", names.version)
        assertEquals("melravia-sample-1", names.workLocaleVersion)
        assertEquals(listOf("shiliyouxi", "slyx"), app.assets.open("database/library_pinyin.tsv").reader().use(LibraryPinyinIndex::parse).aliases("示例游戏"))
        for (language in UiLanguage.entries) {
            val text = PrivacyPolicyContent.read(app, language)
            val document = PrivacyPolicyContent.parse(text)
            assertTrue(document.title.startsWith("MimiBit "))
            assertTrue(PrivacyPolicyContent.NAME_TOKEN !in text && document.sections.size >= 5)
        }
    }
}
