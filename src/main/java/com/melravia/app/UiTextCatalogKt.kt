@file:JvmName("UiTextCatalogKt")

package com.melravia.app

/** Translates a UI phrase into the given language. */
fun localizeUiText(value: String, language: UiLanguage): String =
    UiTextCatalog.translate(value, language)
