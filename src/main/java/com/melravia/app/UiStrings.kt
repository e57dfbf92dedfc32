/*
 * Resolves UI text in the stored language and builds Contexts whose configuration carries a
 * requested language tag.
 */
package com.melravia.app

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

internal object UiStrings {
    fun get(context: Context, id: Int, vararg arguments: Any): String =
        UiResourceText.get(id, AppSettingsStore(context).uiLanguage(), *arguments)

    fun forLanguage(context: Context, language: UiLanguage): Context =
        forLanguageTag(context, language.languageTag)

    internal fun forLanguageTag(context: Context, languageTag: String): Context {
        val locale = Locale.forLanguageTag(languageTag)
        val configuration = Configuration(context.resources.configuration).apply {
            // A non-English locale gets English as its second preference, so "zh-CN" yields
            // [zh-CN, en]. Any tag whose language is "en" lists only itself.
            setLocales(
                if (locale.language == "en") LocaleList(locale) else LocaleList(locale, Locale.ENGLISH),
            )
        }
        return context.createConfigurationContext(configuration)
    }
}
