/*
 * Turns save entries and removal records into the localized strings used in save management:
 * titles, position labels, time captions, import status notes and recovery captions. Text comes
 * from UiResourceText for the given UiLanguage, and times come from SaveTimeDisplay, where an
 * empty result counts as no time. The functions keep no state; several of them build on position
 * and caption.
 */
package com.melravia.app.ui

import com.melravia.app.R
import com.melravia.app.SaveManagementModel
import com.melravia.app.SaveTimeDisplay
import com.melravia.app.SaveTimeMetadata
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object SaveInformationPresentation {
    /**
     * A blank caption yields the status alone; otherwise the caption and status are joined through
     * a single resource.
     */
    private fun importStatus(caption: String, status: String, language: UiLanguage): String =
        if (caption.isBlank()) {
            status
        } else {
            UiResourceText.get(R.string.save_import_status_caption, language, caption, status)
        }

    fun importDuplicateCaption(caption: String, duplicate: Boolean, language: UiLanguage): String =
        if (!duplicate) {
            caption
        } else {
            importStatus(caption, UiResourceText.get(R.string.save_import_duplicate_skipped, language), language)
        }

    fun importSummary(caption: String, skippedDuplicates: Int, language: UiLanguage): String =
        if (skippedDuplicates <= 0) {
            caption
        } else {
            importStatus(caption, UiResourceText.get(R.string.save_import_duplicates_skipped, language, skippedDuplicates), language)
        }

    fun title(entry: SaveManagementModel.Entry, language: UiLanguage): String {
        // Titles are chosen in order: for app entries the content time, then the display name,
        // then for app entries outside @cache/ the last path segment, then a generic snapshot or
        // game name.
        if (entry.app && entry.timeOrigin == SaveTimeMetadata.Origin.CONTENT) {
            SaveTimeDisplay.format(entry.time).takeIf(String::isNotEmpty)?.let { return it }
        }
        val explicit = entry.displayName.ifBlank { if (entry.app && !entry.path.startsWith("@cache/")) entry.path.substringAfterLast('/') else "" }
        if (explicit.isNotBlank()) return explicit
        val key = if (entry.app) R.string.save_snapshot_name else R.string.save_game_name
        return UiResourceText.get(key, language)
    }

    /**
     * Only auto saves, and manual saves numbered above zero, get a position; any other entry gets
     * an empty string.
     */
    fun position(entry: SaveManagementModel.Entry, language: UiLanguage): String = when {
        entry.kind == SaveManagementModel.Kind.AUTO -> UiResourceText.get(R.string.save_position_auto, language)
        entry.kind == SaveManagementModel.Kind.MANUAL && entry.number > 0 -> UiResourceText.get(R.string.save_position_value, language, entry.number)
        else -> ""
    }

    /**
     * App entries show their position instead of a time; other entries need both a formatted time
     * and a known origin, or the caption is empty.
     */
    fun caption(entry: SaveManagementModel.Entry, language: UiLanguage): String {
        if (entry.app) return position(entry, language)
        val time = SaveTimeDisplay.format(entry.time).takeIf(String::isNotEmpty) ?: return ""
        val key = when (entry.timeOrigin) {
            SaveTimeMetadata.Origin.CONTENT -> R.string.save_time_updated
            SaveTimeMetadata.Origin.FILE -> R.string.save_time_file
            SaveTimeMetadata.Origin.UNKNOWN -> return ""
        }
        return UiResourceText.get(key, language, time)
    }

    fun replacementCaption(entry: SaveManagementModel.Entry, language: UiLanguage): String =
        caption(entry, language).ifBlank { UiResourceText.get(R.string.ui_unknown_time, language) }

    fun recoveryCaption(record: SaveManagementModel.Removed, language: UiLanguage): String {
        val entry = record.entry
        // The source is compared with the before-snapshot label in both languages, so the tag is
        // recognized whichever language wrote it and is then shown in the current one.
        val hasBefore = listOf(UiLanguage.CHINESE, UiLanguage.ENGLISH).any {
            entry.source == UiResourceText.get(R.string.save_recovery_before_snapshot, it)
        }
        // The removal time uses a fixed pattern in the root locale, whatever the UI language is.
        val replaced = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT)
            .format(Date(record.at))
        val actionKey = if (SaveManagementModel.isUserDeleted(record.reason)) R.string.save_recovery_deleted_at else R.string.save_recovery_replaced_at
        val parts = listOf(position(entry, language), if (hasBefore) UiResourceText.get(R.string.save_recovery_before_snapshot, language) else "", UiResourceText.get(actionKey, language, replaced))
        // Blank parts are dropped, so no stray separators appear.
        return parts.filter(String::isNotBlank).joinToString(" · ")
    }

    /**
     * The separate time is hidden only for a plain entry whose name time and save time fall in the
     * same minute; for example, 120_000 and 179_999 both divide to 2, so it is hidden.
     */
    fun showSeparateTime(entry: SaveManagementModel.Entry): Boolean =
        entry.app || entry.displayName.isNotBlank() || entry.nameTime <= 0L || entry.time <= 0L || entry.nameTime / 60_000L != entry.time / 60_000L
}
