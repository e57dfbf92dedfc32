/*
 * Checks the text tables behind the UI. Every R.string id needs a historical entry and English
 * text. A tag without its own table falls back to English, while zh-CN finds Chinese, and an
 * unknown id throws. Chinese literals map to English through the historical entries, templates
 * included, while a Chinese target or unknown text comes back as given.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UiTextCatalogTest {
    @Test
    fun everyStringIdHasEnglishAndChineseText() {
        // Reading every static field of R.string by reflection means that a string added without a
        // table entry fails this equality.
        val ids = R.string::class.java.fields.map { it.getInt(null) }.toSet()
        assertEquals(ids, UiResourceText.historicalEntries().keys)
        ids.forEach { UiResourceText.get(it, UiLanguage.ENGLISH) }
    }

    @Test
    fun tagWithoutTableFallsBackToEnglishAndUnknownIdThrows() {
        assertEquals("Retry", UiResourceText.getTag(R.string.ui_retry, "zh"))
        assertEquals("重试", UiResourceText.getTag(R.string.ui_retry, "zh-CN"))
        assertThrows(IllegalArgumentException::class.java) { UiResourceText.get(0, UiLanguage.CHINESE) }
    }

    @Test
    fun chineseLiteralsTranslateThroughHistoricalEntries() {
        assertEquals("No slot selected for the manual state", localizeUiText("手动进度缺少槽位", UiLanguage.ENGLISH))
        // The template's argument is a phrase itself and is translated too.
        assertEquals("Portrait handheld · Pearl", UiTextCatalog.translate("竖版掌机 · 珍珠白", UiLanguage.ENGLISH))
        assertEquals("竖版掌机 · 珍珠白", UiTextCatalog.translate("竖版掌机 · 珍珠白", UiLanguage.CHINESE))
        assertEquals(
            "Restore failed. Returned to previous progress. · Restore from an automatic backup",
            UiTextCatalog.translate("恢复失败，已回到恢复前进度 · 请从自动备份恢复", UiLanguage.ENGLISH),
        )
        assertEquals("未知文本", UiTextCatalog.translate("未知文本", UiLanguage.ENGLISH))
    }
}
