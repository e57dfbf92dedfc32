package com.melravia.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.android.externalstorage.ExternalStorageProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Adding games from the home as the user does: the import surface the activity shows, the system
 * folder picker answered with a folder on the device's storage, and the games on the shelf.
 */
@RunWith(RobolectricTestRunner::class)
class ImportFromStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val imports get() = ImportOperationCoordinator.get(app)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ExternalStorageProvider::class.java, ExternalStorageProvider.AUTHORITY)
    }

    @Test
    fun aFolderChosenAfterAFileIsReportedAndItsGamesReachTheShelf() {
        val home = startHomeWithPickedRom().get()
        val first = GameLibrary(app).all().single()
        val tree = folder(
            "Start Test copy.gba" to startTestRom(),
            "Beta.zip" to zip("Beta.gba", ImportRulesTest.rom("BETA", "ABTE", fill = 2)),
            "Notes.gba" to "not a game".toByteArray(),
        )
        // The file's report is on the import surface: keep adding, then choose a folder.
        val surface = ShadowDialog.getLatestDialog()
        surface.press(text(R.string.ui_keep_adding))
        surface.press("import.entry.${text(R.string.ui_add_games)}")
        surface.press("import.entry.${text(R.string.ui_choose_a_game_folder)}")
        answerFolderPicker(home, tree)

        idleUntil { imports.current()?.terminal == true && surface.view(text(R.string.ui_import_complete)) != null }
        val done = requireNotNull(imports.current())
        assertEquals(ImportState.SUCCEEDED, done.state)
        assertEquals(
            mapOf("Start Test copy.gba" to BatchImportStatus.EXISTING, "Beta.zip" to BatchImportStatus.ADDED, "Notes.gba" to BatchImportStatus.FAILED),
            done.items.associate { it.name to it.status },
        )
        assertEquals(first.id, done.items.single { it.status == BatchImportStatus.EXISTING }.gameId)
        assertNotNull(surface.view(text(R.string.ui_value_added_value_existing_value_failed, 1, 1, 1), whole = false))
        val games = GameLibrary(app).all()
        assertEquals(2, games.size)
        assertEquals(games.map { it.id }.toSet(), shelfOf(home).map { it.gameId }.toSet())
    }

    @Test
    fun stoppingAFolderImportKeepsTheFileInFlightAndLeavesTheRestPending() {
        NameOrganizationPreferences(app).remember(ImportNameChoice(ImportNameMode.KEEP, UiLanguage.ENGLISH))
        val home = startEmptyHome()
        val tree = folder(*Array(3) { "Game $it.gba" to ImportRulesTest.rom("GAME$it", "AG${it}E", fill = it + 1) })
        // Every file waits at the door until the stop is confirmed, so exactly one is in flight.
        val reading = CountDownLatch(1)
        val open = CountDownLatch(1)
        File(Environment.getExternalStorageDirectory(), "Roms").listFiles()!!.forEach { file ->
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Roms/${file.name}")
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
                reading.countDown()
                open.await(30, TimeUnit.SECONDS)
                file.inputStream()
            }
        }
        home.chooseRomFolder()
        answerFolderPicker(home, tree)
        assertTrue(reading.await(30, TimeUnit.SECONDS))

        home.requestBatchCancellation()
        val surface = ShadowDialog.getLatestDialog()
        surface.press(text(R.string.ui_stop))
        idleUntil { imports.current()?.state == ImportState.CANCELLING }
        open.countDown()

        idleUntil { imports.current()?.terminal == true }
        val stopped = requireNotNull(imports.current())
        assertEquals(ImportState.CANCELLED, stopped.state)
        assertEquals(listOf(BatchImportStatus.ADDED, BatchImportStatus.PENDING, BatchImportStatus.PENDING), stopped.items.map { it.status }.sorted())
        assertEquals(1, GameLibrary(app).all().size)
        idleUntil { shelfOf(home).size == 1 }
        // The report says the import stopped, and keeps its counts.
        idleUntil { surface.view(text(R.string.message_import_stopped)) != null }
        assertNotNull(surface.view(text(R.string.ui_value_added_value_existing_value_failed, 1, 0, 0), whole = false))
    }

    @Test
    fun theNamingChoiceRememberedForTodayOpensThePickerStraightAway() {
        val home = startEmptyHome()
        home.chooseRomFolder()
        val surface = ShadowDialog.getLatestDialog()
        idleUntil { surface.viewWhere { it is Switch } != null }
        (surface.viewWhere { it is Switch } as Switch).performClick()
        surface.press(text(R.string.name_keep))
        val choice = ImportNameChoice(ImportNameMode.KEEP, AppSettingsStore(app).uiLanguage())
        assertEquals(choice, NameOrganizationPreferences(app).current())
        assertEquals(choice, imports.current()?.nameChoice)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(ImportState.CANCELLED, imports.current()?.state)
        assertFalse(surface.isShowing)

        // The next pick asks no more.
        home.chooseRomFile()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(home).nextStartedActivityForResult.intent.action)
        assertEquals(choice, imports.current()?.nameChoice)
    }

    @Test
    fun theLibraryCheckAtStartFinishesACutShortImportAndItsGameIsPlayableOnceReLinked() {
        // An import cut short after its receipt was written.
        val roms = File(app.filesDir, "roms/GBA").apply { mkdirs() }
        val stage = File(roms, ".import-test.tmp").apply { writeBytes(ImportRulesTest.rom("GAMMA", "AGME", fill = 3)) }
        val hash = RomCommitJournal.sha256(stage)
        RomCommitJournal(app, GameLibrary(app), GbaGameDatabase(app))
            .prepare(stage, File(roms, "$hash-test.gba"), "game-gamma", "Gamma.gba", hash, stage.length(), "NEW")
        AppSettingsStore(app).completeOnboarding()
        val home = startEmptyHome()
        idleUntil { imports.recoveryAcknowledged }
        assertEquals(listOf("game-gamma"), shelfOf(home).map { it.gameId })

        // Its file goes missing: the details can't start it until the ROM is chosen again.
        File(requireNotNull(Uri.parse(GameLibrary(app).findById("game-gamma")!!.romUri).path)).delete()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { home.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BUTTON_A)) }
        val start = { shadowOf(app).latestPopupWindow?.contentView?.findViewWithTag<View>("detail.start") }
        idleUntil { start()?.isEnabled == false }
        home.chooseRomForMissingGame("game-gamma")
        val copy = File(app.cacheDir, "picked/Gamma.gba").apply { parentFile!!.mkdirs(); writeBytes(ImportRulesTest.rom("GAMMA", "AGME", fill = 3)) }
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        idleUntil { imports.current()?.terminal == true }
        assertEquals(BatchImportStatus.RESTORED, imports.current()!!.items.single().status)
        idleUntil { start()?.isEnabled == true }
    }

    /** A folder on the device's storage, as the system folder picker hands it over. */
    private fun folder(vararg files: Pair<String, ByteArray>): Uri {
        val directory = File(Environment.getExternalStorageDirectory(), "Roms").apply { mkdirs() }
        files.forEach { (name, bytes) -> File(directory, name).writeBytes(bytes) }
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Roms")
    }

    private fun answerFolderPicker(home: LibraryDemoActivity, tree: Uri) {
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    private fun zip(name: String, bytes: ByteArray) = ByteArrayOutputStream().also {
        ZipOutputStream(it).use { zip ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
        }
    }.toByteArray()

    private fun text(id: Int, vararg arguments: Any) = UiStrings.get(app, id, *arguments)
}

/** Starts the home on an empty library. */
internal fun startEmptyHome(): LibraryDemoActivity {
    // One coordinator per process: each test starts with its own.
    ImportOperationCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    val home = Robolectric.buildActivity(LibraryDemoActivity::class.java).setup().get()
    idleUntil { ImportOperationCoordinator.get(home).recoveryFinished }
    return home
}

/** The cartridges the home's shelf renders, as their render specs. */
@Suppress("UNCHECKED_CAST")
internal fun shelfOf(home: LibraryDemoActivity): List<CartridgeRenderSpec> =
    LibraryDemoRoot::class.java.getDeclaredMethod("libraryRenderSpecs").apply { isAccessible = true }.invoke(home.homeRoot()) as List<CartridgeRenderSpec>

internal fun Dialog.viewWhere(match: (View) -> Boolean): View? {
    fun walk(view: View): View? = if (match(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
    return walk(window!!.decorView)
}

/** A view by its tag, or a text view by its text (whole or a part of it). */
internal fun Dialog.view(key: String, whole: Boolean = true): View? =
    window!!.decorView.findViewWithTag<View>(key) ?: viewWhere { view ->
        view.isShown && (view as? TextView)?.text?.toString()?.let { if (whole) it == key else it.contains(key) } == true
    }

internal fun Dialog.press(key: String) {
    idleUntil { view(key)?.isEnabled == true }
    assertTrue(requireNotNull(view(key)).performClick())
}
