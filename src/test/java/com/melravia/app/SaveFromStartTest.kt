/*
 * Drives save import, save export and archive export through the running LibraryDemoActivity. Each
 * document picker is answered with a file under the cache directory, and the test then polls
 * storage or the target file until the background work has landed. Every picker answer follows the
 * same order: read the next activity started for a result, check its action, then return RESULT_OK
 * with the file's Uri.
 */
package com.melravia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Saves from the library, driven from the launcher activity with the pickers answered by the test. */
@RunWith(RobolectricTestRunner::class)
class SaveFromStartTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 32 KiB of a varying pattern, so any lost or moved byte fails the comparison.
     */
    private val sav = ByteArray(32 * 1024) { (it * 13 + 5).toByte() }

    private fun game(): GameEntry {
        // The ROM is written under filesDir and registered with its SHA-256 and length, giving
        // each test a library entry with a real id.
        val rom = File(context.filesDir, "roms/save-start.gba").apply { parentFile!!.mkdirs(); writeBytes(startTestRom()) }
        return GameLibrary(context).addManaged(rom.path, "Save Start", "GBA", sha256(rom.readBytes()), rom.length())
    }

    private fun answer(activity: Activity, action: String, file: File) {
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The asserted action tells the open-document import picker apart from the create-document
        // export picker.
        assertEquals(action, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aSavImportedFromThePickerExportsByteForByte() {
        val game = game()
        val picked = File(context.cacheDir, "picked/Save Start.sav").apply { parentFile!!.mkdirs(); writeBytes(sav) }
        val activity = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get()

        activity.chooseSaveImport(game)
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, picked)
        // Import finishes off the main thread, so the test waits until the canonical mgba save RAM
        // equals the picked bytes.
        idleUntil { SessionStorage(context, game.id, "mgba").readCanonicalSaveRam()?.contentEquals(sav) == true }

        // The target file is created empty first, so a nonzero length means the export has written
        // to it.
        val exported = File(context.cacheDir, "exported/Save Start.sav").apply { parentFile!!.mkdirs(); createNewFile() }
        activity.chooseSaveExport(game)
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, exported)
        idleUntil { exported.length() > 0 }
        assertArrayEquals(sav, exported.readBytes())
    }

    @Test
    fun theSaveManagementPageExportsTheGamesSavesAsAnArchive() {
        val game = game()
        SessionStorage(context, game.id, "mgba").replaceCanonicalSaveRam(sav)
        // Marking onboarding done keeps the first-run guide from opening over the save sheet.
        AppSettingsStore(context).completeOnboarding()
        val activity = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get()

        activity.openSaveManagementSettings()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.window!!.decorView.findViewWithTag<ListView>("settings.save.list")
        idleUntil { list.findViewWithTag<View>("settings.save.game.${game.id}") != null }
        val row = list.findViewWithTag<View>("settings.save.game.${game.id}")
        // The list row is activated through performItemClick with its own position and id, as a
        // tap would.
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)))
        idleUntil { sheet.window!!.decorView.findViewWithTag<View>("settings.saves.archive.export") != null }
        sheet.window!!.decorView.findViewWithTag<View>("settings.saves.archive.export").performClick()

        val archive = File(context.cacheDir, "exported/Save Start.melravia-backup").apply { parentFile!!.mkdirs(); createNewFile() }
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, archive)
        idleUntil { archive.length() > 0 }
        // The archive is decoded with the shared codec and must hold exactly one record, belonging
        // to this game and containing the seeded bytes.
        val record = archive.inputStream().use(SaveManagementArchive::decode).single()
        assertEquals(game.id, record.entry.game)
        assertArrayEquals(sav, record.bytes)
    }
}
