/*
 * Loads a localized privacy policy text from app assets, puts the app's display name in place of a
 * placeholder token, and splits the text into a title, metadata lines, an introduction and headed
 * sections. parse takes text laid out as read returns it: blocks separated by blank lines, with
 * the first block as a header.
 */
package com.melravia.app

import android.content.Context

internal object PrivacyPolicyContent {
    const val NAME_TOKEN = "{{APP_NAME}}"

    fun render(template: String, displayName: String): String = template.replace(NAME_TOKEN, displayName)

    fun read(context: Context, language: UiLanguage): String {
        return context.assets.open(UiResourceText.get(R.string.privacy_document_asset, language)).bufferedReader().use {
            render(it.readText(), AppBranding.displayName(context))
        }
    }

    fun parse(text: String): PrivacyPolicyDocument {
        // CRLF is changed to LF first, so Windows line endings also split; a line holding only
        // spaces counts as blank.
        val blocks = text.trim().replace("\r\n", "\n").split(Regex("\n\\s*\n"))
        val header = blocks.first().lines()
        // A failed require throws IllegalArgumentException, so malformed asset text stops parsing
        // rather than giving a partial document.
        require(header.size >= 5) { "Policy header requires title, publisher, contact, date and introduction" }
        val sections = blocks.drop(1).map { block ->
            val lines = block.lines()
            require(lines.size >= 2) { "Policy section requires heading and body" }
            PrivacyPolicySection(lines.first(), lines.drop(1).joinToString("\n"))
        }
        // Header lines two to four become metadata, and lines five onward join into the
        // introduction, so a six-line header keeps two introduction lines.
        return PrivacyPolicyDocument(header.first(), header.subList(1, 4), header.drop(4).joinToString("\n"), sections)
    }
}
