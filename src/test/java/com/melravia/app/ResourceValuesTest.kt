/*
 * Loads packaged resources through Robolectric and checks that fonts, drawables and sounds
 * resolve, and that plurals and region arrays read correctly in each UI language, using
 * UiStrings.forLanguage to get one resources object per language.
 */
package com.melravia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceValuesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fontsDrawablesAndSoundsResolve() {
        listOf(R.font.alibaba_puhuiti_3_55_regular, R.font.alibaba_puhuiti_3_65_medium, R.font.material_icons)
            .forEach { requireNotNull(app.resources.getFont(it)) }
        listOf(
            R.drawable.icon_file_outline, R.drawable.icon_folder_open_outline, R.drawable.icon_image_replace_outline,
            R.drawable.icon_search_outline, R.drawable.icon_trash_outline, R.drawable.icon_x_outline,
            R.drawable.pocket_cursor_on_dark, R.drawable.pocket_cursor_on_light, R.drawable.save_management_chevron,
            R.drawable.settings_controller_art, R.drawable.settings_restore, R.drawable.settings_upload,
        ).forEach { assertTrue(app.getDrawable(it)!!.intrinsicWidth > 0) }
        listOf(R.raw.ui_action, R.raw.ui_transition, R.raw.ui_cartridge_glide, R.raw.ui_cartridge_seat).forEach { id ->
            val bytes = app.resources.openRawResource(id).use { it.readBytes() }
            // A WAV file starts with RIFF at bytes 0..3 and WAVE at 8..11; bytes 4..7 hold a
            // length and are skipped.
            assertEquals("RIFF", String(bytes, 0, 4))
            assertEquals("WAVE", String(bytes, 8, 4))
        }
        assertEquals("MimiBit", AppBranding.displayName(app))
    }

    @Test
    fun pluralsAndRegionNamesFollowTheLanguage() {
        val english = UiStrings.forLanguage(app, UiLanguage.ENGLISH).resources
        val chinese = UiStrings.forLanguage(app, UiLanguage.CHINESE).resources
        // English picks the one form for 1 and the other form for 3.
        assertEquals("1 cover added", english.getQuantityString(R.plurals.cb_added_covers, 1, 1))
        assertEquals("3 covers added", english.getQuantityString(R.plurals.cb_added_covers, 3, 3))
        assertEquals("已添加 3 张封面", chinese.getQuantityString(R.plurals.cb_added_covers, 3, 3))
        listOf(
            R.plurals.cb_detail_unused, R.plurals.cb_duplicates, R.plurals.cb_paired, R.plurals.cb_result_auto,
            R.plurals.cb_result_manual, R.plurals.cb_result_skipped, R.plurals.cb_to_match,
        ).forEach { id ->
            val texts = listOf(english, chinese).map { it.getQuantityString(id, 7, 7) }
            // At quantity 7 both texts must include the number and differ, so a string falling
            // back to the default language fails.
            assertTrue(texts.toString(), texts.all { "7" in it } && texts.distinct().size == 2)
        }
        for ((resources, japan) in listOf(english to "Japan", chinese to "日本")) {
            val keys = resources.getStringArray(R.array.cb_region_keys)
            val names = resources.getStringArray(R.array.cb_region_names)
            // Keys and names are parallel arrays: a name sits at its key's index.
            assertEquals(keys.size, names.size)
            assertEquals(japan, names[keys.indexOf("Japan")])
        }
    }
}
