/*
 * Holds one library game's identity, file, naming, cover and play metadata as an immutable record.
 * Titles are worked out on each read: the display title takes the user override first, then a
 * default-title fallback chain that always ends at title. nameLanguage picks which localized name
 * the no-argument properties return.
 */
package com.melravia.app

import android.graphics.Color

/**
 * Only id, title and platform lack defaults, so an entry can be built from those three alone.
 */
data class GameEntry(
    val id: String,
    val title: String,
    val platform: String,
    val romUri: String? = null,
    val sha256: String? = null,
    val sha1: String? = null,
    val fileSize: Long = 0,
    val managed: Boolean = false,
    val sourceTitle: String? = null,
    val titleOverride: String? = null,
    val importDefaultTitle: String? = null,
    val nameSuggestion: String? = null,
    val curatedTitle: String? = null,
    val curatedTitleLocale: String? = null,
    val curatedTitleSourceRef: String? = null,
    val curatedTitleCatalogVersion: String? = null,
    val gameCode: String? = null,
    val romTitle: String? = null,
    val romVersion: Int = 0,
    val headerValid: Boolean = false,
    val romCrc32: String? = null,
    val databaseTitle: String? = null,
    val databaseRegion: String? = null,
    val identityMatch: GameIdentityMatch? = null,
    val identityCatalogVersion: String? = null,
    val coverCandidates: List<CoverCandidate> = emptyList(),
    val selectedCoverCandidateId: String? = null,
    val customCoverPath: String? = null,
    val coverOrigin: CoverOrigin? = null,
    val coverFocusX: Float = .5f,
    val coverFocusY: Float = .5f,
    val accent: Int = Color.rgb(110, 218, 151),
    val favorite: Boolean = false,
    val addedAt: Long = 0,
    val lastPlayedAt: Long = 0,
    val confirmedNames: ReviewedGameName? = null,
    val nameLanguage: UiLanguage = UiLanguage.ENGLISH,
    val resolvedWork: ResolvedGameWork? = null
) {
    /**
     * Both properties resolve for nameLanguage; use the function forms to resolve for another
     * language.
     */
    val displayTitle: String get() = displayTitle(nameLanguage)

    val defaultTitle: String get() = defaultTitle(nameLanguage)

    // A local user title override wins over the localized default title.
    fun displayTitle(language: UiLanguage): String = titleOverride ?: defaultTitle(language)

    /**
     * importDefaultTitle wins regardless of language. A names record that fails matches(this) is
     * skipped, and one lacking the language tag falls through too. For example, with no import
     * title and confirmed names lacking a French entry, the resolved work's French name is tried
     * next.
     */
    fun defaultTitle(language: UiLanguage): String =
        importDefaultTitle
            ?: confirmedNames?.takeIf { it.matches(this) }?.localized?.get(language.languageTag)
            ?: resolvedWork?.takeIf { it.matches(this) }?.localized?.get(language.languageTag)
            ?: sourceTitle
            ?: title
}
