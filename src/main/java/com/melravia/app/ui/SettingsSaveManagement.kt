/*
 * Adds one game's save rows to a settings page and turns every action into a localized outcome
 * string passed to done. Copy, replace and delete go to the model, directly or after a dialog,
 * while export and import leave the app for a document picker. The host must forward the picker
 * result to onActivityResult, because SaveManagementDocuments starts pickers on the activity, not
 * on this panel. Export writes the archive to a temporary cache file before copying it to the
 * chosen document. Import copies each picked document locally, turns it into sources through the
 * repository and runs them through a SaveManagementFlow batch before the model executes it.
 */
package com.melravia.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import com.melravia.app.GameEntry
import com.melravia.app.PocketModalDialogBuilder
import com.melravia.app.R
import com.melravia.app.SaveExportNames
import com.melravia.app.SaveExportSelection
import com.melravia.app.SaveManagementArchive
import com.melravia.app.SaveManagementDocuments
import com.melravia.app.SaveManagementModel.Entry
import com.melravia.app.SaveManagementModel.Kind
import com.melravia.app.SaveManagementModel.Result
import com.melravia.app.SaveManagementRepository
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import com.melravia.app.localizeUiText
import java.io.File
import java.util.UUID

/**
 * One game's save management on its saves page in settings: each save with copy and delete (a
 * retained copy can become the current save), the recently deleted saves with recover, and save
 * archives exported to and imported from documents through SaveManagementDocuments, whose picker
 * results the panel hands to onActivityResult. done shows the outcome on the page drawn anew.
 */
internal class SettingsSaveManagement(
    private val activity: Activity,
    private val controls: PocketUiControls,
    private val language: UiLanguage,
    private val game: GameEntry,
    private val done: (String) -> Unit,
) {
    /**
     * refresh runs once, when the panel is built, before model is taken from the repository.
     */
    private val repository = SaveManagementRepository(activity).apply { refresh() }
    private val model = repository.model
    /**
     * Passing the activity's startActivityForResult means picker results reach the activity first,
     * so nothing arrives here unless it is forwarded.
     */
    private val documents = SaveManagementDocuments(activity, activity::startActivityForResult)

    private fun tr(id: Int, vararg args: Any?) = UiResourceText.get(id, language, *args)

    /**
     * Every button gets a findable tag under "settings.saves.", such as "settings.saves.SAV.copy"
     * for the copy button of an entry whose kind prints as SAV.
     */
    private fun button(label: Int, tag: String, action: () -> Unit) =
        controls.actionButton(tr(label), action = action).apply { this.tag = "settings.saves.$tag" }

    private fun show(result: Result) = done(localizeUiText(result.text, language))

    /**
     * Rows come in a fixed order: this game's saves, then its recently deleted saves, then the
     * archive row.
     */
    fun appendTo(page: LinearLayout) {
        // listOfNotNull drops the null that takeIf yields for other kinds, so only a SAV_COPY row
        // gets the replace button.
        model.entries(game.id).forEach { entry ->
            row(page, entry.label(language), listOfNotNull(
                button(R.string.ui_copy, "${entry.kind}.copy") { show(model.copy(entry.id)) },
                button(R.string.ui_replace_current_save, "${entry.kind}.use") { show(model.replaceWithCopy(entry.id)) }
                    .takeIf { entry.kind == Kind.SAV_COPY },
                button(R.string.ui_delete, "${entry.kind}.delete") { delete(entry) },
            ))
        }
        // The trash holds entries of every game and is filtered to this one; the label joins the
        // recently-deleted text and the entry label through a two-value format.
        model.trash().filter { it.entry.game == game.id }.forEach { removed ->
            row(page, tr(R.string.ui_value_value, tr(R.string.backup_recent_deleted), removed.entry.label(language)), listOf(
                button(R.string.ui_recover, "${removed.entry.kind}.recover") { restore(removed.entry) },
            ))
        }
        // The file name is built from the game title and the current time, with the archive
        // extension appended.
        val export = button(R.string.ui_export, "archive.export") {
            documents.chooseExportFile(SaveExportNames.directory(game.displayTitle, System.currentTimeMillis()) + SaveManagementArchive.EXTENSION)
        }.apply { isEnabled = SaveExportSelection(model.entries(), game.id).ids.isNotEmpty() }
        row(page, null, listOf(export, button(R.string.ui_import_saves_for_this_game, "archive.import") { documents.chooseImport() }))
    }

    private fun row(page: LinearLayout, label: String?, buttons: List<Button>) {
        // A null label, as in the archive row, adds only the button row.
        label?.let { controls.add(page, controls.text(it, UiTextRole.LABEL), 24) }
        controls.add(page, RuntimePresentation(controls).actions(*buttons.toTypedArray()), 8)
    }

    /** The current save goes to the trash only once confirmed; the others go at once. */
    private fun delete(entry: Entry) {
        // Every kind except SAV is deleted without asking; the return just ends the method after
        // show.
        if (entry.kind != Kind.SAV) return show(model.delete(entry.id))
        PocketModalDialogBuilder(activity)
            .setTitle(tr(R.string.ui_delete_in_game_save_9f9182))
            .setMessage(tr(R.string.ui_deleted_or_replaced_saves_are_kept_for_30_days))
            .setNegativeButton(tr(R.string.ui_cancel), null)
            .setPositiveButton(tr(R.string.ui_delete)) { _, _ -> show(model.delete(entry.id, confirmedCurrent = true)) }
            .show()
    }

    /** A recovered save that would displace the current one of its kind asks first. */
    private fun restore(entry: Entry) {
        // A recovered SAV_COPY competes with the current SAV. For example, recovering a copy while
        // the game has a SAV asks first, while with no SAV it restores at once, as does any kind
        // other than SAV or AUTO.
        val kind = if (entry.kind == Kind.SAV_COPY) Kind.SAV else entry.kind
        if (kind !in setOf(Kind.SAV, Kind.AUTO) || model.entries(game.id).none { it.kind == kind }) return show(model.restore(entry.id))
        PocketModalDialogBuilder(activity)
            .setTitle(tr(R.string.ui_replace_current_save))
            .setMessage(tr(R.string.ui_deleted_or_replaced_saves_are_kept_for_30_days))
            .setNegativeButton(tr(R.string.ui_cancel), null)
            .setPositiveButton(tr(R.string.ui_replace_current_save)) { _, _ -> show(model.restore(entry.id, replace = true)) }
            .show()
    }

    /** The archive picked to be written (EXPORT_FILE) or the files picked to be imported (IMPORT). */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker or a result without data returns quietly, and done is not called.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // Any exception, including a missing export URI, is reported through done with its
        // localized message, or an empty string when the exception has no message.
        runCatching {
            // The else branch returns from onActivityResult itself, so request codes that belong
            // elsewhere never reach done.
            when (requestCode) {
                SaveManagementDocuments.EXPORT_FILE -> export(requireNotNull(data.data))
                // A multi-select result arrives in clipData and is preferred; otherwise the single
                // data URI is used, if there is one.
                SaveManagementDocuments.IMPORT -> import(data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data))
                else -> return
            }
        }.onSuccess(done).onFailure { done(localizeUiText(it.message.orEmpty(), language)) }
    }

    private fun export(target: Uri): String {
        // A random name keeps exports from sharing a cache file, and finally removes the file
        // whether or not the write or copy succeeded.
        val cache = File(activity.cacheDir, "save-export-${UUID.randomUUID()}")
        try {
            cache.outputStream().use { repository.export(SaveExportSelection(model.entries(), game.id).ids, it, single = false) }
            // The value documents.save returns fills the saved-to message.
            return tr(R.string.ui_saved_to_value, documents.save(cache, target))
        } finally {
            cache.delete()
        }
    }

    /**
     * Each picked document is copied locally, imported into sources, and its copy deleted even
     * when the import throws.
     */
    private fun import(picked: List<Uri>): String {
        val sources = picked.flatMap { uri ->
            val copy = documents.copyImport(uri)
            try {
                repository.importFile(copy.file, copy.name, game.id, sourceModifiedAt = copy.modifiedAt, sourceLocation = copy.location)
            } finally {
                copy.file.delete()
            }
        }
        // The flow splits the sources into issues and ready work. If any issue exists, only the
        // first is reported and nothing is executed.
        val flow = SaveManagementFlow(model).apply { open(sources, game.id) }
        val batch = flow.batch()
        batch.issues.firstOrNull()?.let { return localizeUiText(flow.issueText(it), language) }
        return localizeUiText(model.execute(batch.ready).text, language)
    }
}
