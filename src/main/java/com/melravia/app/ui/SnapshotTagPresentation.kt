/*
 * Turns auto and manual tags, snapshot indices and save-management entries into localized strings
 * through UiResourceText, and hands non-app entries to SaveInformationPresentation.
 */
package com.melravia.app.ui

import com.melravia.app.R
import com.melravia.app.SaveManagementModel
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

object SnapshotTagPresentation {
    fun label(
        automatic: Boolean,
        language: UiLanguage,
    ): String = UiResourceText.get(
        if (automatic) R.string.information_tag_auto
        else R.string.information_tag_manual,
        language,
    )

    /**
     * The list always holds the automatic label first, then the manual one.
     */
    fun labels(language: UiLanguage): List<String> =
        listOf(label(true, language), label(false, language))

    fun detailTitle(
        index: Int,
        language: UiLanguage,
    ): String {
        // A negative index throws IllegalArgumentException; 0 gives the plain snapshot title, and
        // any other index is passed to the numbered title as its format argument.
        require(index >= 0)
        return if (index == 0) UiResourceText.get(R.string.information_tag_snapshot, language)
        else UiResourceText.get(R.string.information_tag_snapshot_number, language, index)
    }

    /**
     * For app entries, AUTO maps to index 0 so it shows the unnumbered title, and other kinds show
     * their number.
     */
    fun managementTitle(
        entry: SaveManagementModel.Entry,
        language: UiLanguage,
    ): String = if (!entry.app) SaveInformationPresentation.title(entry, language) else
        detailTitle(
            if (entry.kind == SaveManagementModel.Kind.AUTO) 0 else entry.number,
            language,
        )

    /**
     * App entries use the information title as their caption, because their title line already
     * shows the snapshot name.
     */
    fun managementCaption(
        entry: SaveManagementModel.Entry,
        language: UiLanguage,
    ): String = if (entry.app) SaveInformationPresentation.title(entry, language) else
        SaveInformationPresentation.caption(entry, language)
}
