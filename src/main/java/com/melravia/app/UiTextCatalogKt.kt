@file:JvmName("UiTextCatalogKt")

package com.melravia.app

/** Translates a UI phrase into the given language. */
fun localizeUiText(value: String, language: UiLanguage): String =
    UiTextCatalog.translate(value, language)

/** The same translation, in the receiver form several callers use. */
@JvmName("localizeUiTextOf")
fun String.localizeUiText(language: UiLanguage): String = localizeUiText(this, language)
