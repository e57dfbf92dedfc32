/*
 * Stores a language in the app settings, then reads string ids with an argument through UiStrings,
 * checking that the same id is formatted in English or Chinese according to the stored setting.
 */
package com.melravia.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiTextStringsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun useLanguage(language: UiLanguage) {
        val store = AppSettingsStore(context)
        // Copies the loaded settings with only the language changed, so the save keeps every other
        // value.
        store.save(store.load().copy(language = language))
    }

    @Test
    fun readsTextWithArgumentsInTheStoredLanguage() {
        useLanguage(UiLanguage.ENGLISH)
        assertEquals("Save failed · disk full", UiStrings.get(context, R.string.ui_save_failed_1value, "disk full"))
        assertEquals("Portrait · Pearl", UiStrings.get(context, R.string.ui_portrait_value, "Pearl"))

        useLanguage(UiLanguage.CHINESE)
        assertEquals("保存失败 · 磁盘已满", UiStrings.get(context, R.string.ui_save_failed_1value, "磁盘已满"))
        assertEquals("竖屏 · 珍珠白", UiStrings.get(context, R.string.ui_portrait_value, "珍珠白"))
    }
}
