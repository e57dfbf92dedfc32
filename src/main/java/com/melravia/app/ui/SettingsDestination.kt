/*
 * Lists the settings pages, each tied to a string resource for its title. title resolves that
 * resource for a UI language through UiResourceText, and zh and en are shortcuts for Chinese and
 * English. restore turns a saved name back into a page and falls back to THEME when the name is
 * null or unknown.
 */
package com.melravia.app.ui

import com.melravia.app.R
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

internal enum class SettingsDestination(
    val titleKey: Int,
) {
    THEME(R.string.ui_theme),
    BACKGROUND(R.string.ui_cartridge_page_background),
    GAME_BACKGROUND(R.string.ui_game_background),
    QUALITY(R.string.ui_cartridge_quality),
    LANGUAGE(R.string.ui_language),
    SOUND(R.string.ui_sound_vibration),
    FILTER(R.string.ui_filter),
    SKINS(R.string.ui_skins),
    CONTROLLER(R.string.ui_controller),
    SAVES(R.string.ui_saves),
    CORES(R.string.ui_emulators),
    REMOVED(R.string.ui_removed_games),
    PRIVACY(R.string.ui_privacy_policy),
    ABOUT(R.string.ui_about);

    fun title(language: UiLanguage): String = UiResourceText.get(titleKey, language)
    val zh: String get() = title(UiLanguage.CHINESE)
    val en: String get() = title(UiLanguage.ENGLISH)

    companion object {
        fun restore(value: String?): SettingsDestination =
            entries.firstOrNull { it.name == value } ?: THEME
    }
}
