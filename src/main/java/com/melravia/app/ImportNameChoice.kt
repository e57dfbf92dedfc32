/*
 * Holds an import naming mode plus a UI language, Chinese by default.
 */
package com.melravia.app

data class ImportNameChoice(
    val mode: ImportNameMode,
    val language: UiLanguage = UiLanguage.CHINESE,
)
