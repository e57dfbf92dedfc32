/*
 * Lists the UI languages with labels and locale tags, mapping stored names back and defaulting to
 * English.
 */
package com.melravia.app

enum class UiLanguage(val label: String, val languageTag: String) {
    ENGLISH("English", "en"),
    CHINESE("简体中文", "zh-CN");
    companion object { fun fromStored(value: String?): UiLanguage = entries.firstOrNull { it.name == value } ?: ENGLISH }
}
