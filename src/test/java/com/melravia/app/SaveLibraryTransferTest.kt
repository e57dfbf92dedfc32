/*
 * Covers save transfer against real session storage in a Robolectric app. The cases are a library
 * import exported back unchanged, save packages checked against the target game, and copy, delete
 * and restore through the save-management model. The last test instead runs SaveManagementFlow
 * over an in-memory Storage to show how a batch splits into issues and ready items. Games are
 * created per test from tiny ROMs that differ only in their header code, so two games in one test
 * get different hashes and ids.
 */
package com.melravia.app

import android.content.Context
import com.melravia.app.SaveManagementModel.Entry
import com.melravia.app.SaveManagementModel.Kind
import com.melravia.app.SaveManagementModel.Source
import com.melravia.app.ui.SaveManagementFlow
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SaveLibraryTransferTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * An installed mgba identity with version 1 and no build hash, passed to the package import.
     */
    private val core = CoreBuildIdentity("mgba", "1", null, "x86_64", true)

    private fun game(code: String): GameEntry {
        // A 1 KiB ROM with the title at 0xA0 and the 4-character code at 0xAC, the GBA header's
        // title and game-code offsets; only the code varies between games.
        val rom = ByteArray(1024).also {
            "SAVE TEST".toByteArray().copyInto(it, 0xA0)
            code.toByteArray().copyInto(it, 0xAC)
        }
        val file = File(context.filesDir, "roms/$code.gba").apply { parentFile!!.mkdirs(); writeBytes(rom) }
        return GameLibrary(context).addManaged(file.path, "Save Test $code", "GBA", sha256(rom), rom.size.toLong())
    }

    /**
     * Each seed shifts the pattern, so sav(0), sav(1), sav(2) and sav(3) all differ.
     */
    private fun sav(seed: Int) = ByteArray(32 * 1024) { (it * 31 + seed).toByte() }

    private fun savePackage(gameId: String, romSha256: String?, saveRam: ByteArray): ByteArray {
        // The manifest records the game id, an optional ROM hash (written as JSON null when
        // absent), and the save's size and SHA-256.
        val manifest = JSONObject().put("appVersion", "1").put("createdAt", 1L).put("gameId", gameId)
            .put("romSha256", romSha256 ?: JSONObject.NULL).put("saveRamSize", saveRam.size).put("saveRamSha256", sha256(saveRam))
        // A zip holding manifest.json first and then the raw save as save.sav.
        return ByteArrayOutputStream().also { output ->
            ZipOutputStream(output).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json")); zip.write(manifest.toString().toByteArray()); zip.closeEntry()
                zip.putNextEntry(ZipEntry("save.sav")); zip.write(saveRam); zip.closeEntry()
            }
        }.toByteArray()
    }

    @Test
    fun importedSaveExportsByteForByte() {
        val game = game("ASVE")
        val storage = SessionStorage(context, game.id, "mgba")
        // Import goes through the library coordinator over the session storage adapter, tagged
        // library-import.
        val imported = LibrarySaveRamImportCoordinator(SessionStorageSaveRamTransferAdapter(storage)).import(sav(1), "library-import")
        assertTrue(imported is SaveRamImportResult.Succeeded)
        // refresh() must run before the model lists the save that the import wrote.
        val repository = SaveManagementRepository(context).apply { refresh() }
        val entry = repository.model.entries(game.id).single { it.kind == Kind.SAV }
        // single = true exports the one entry as its raw bytes, which must equal what was
        // imported.
        val exported = ByteArrayOutputStream().also { repository.export(setOf(entry.id), it, single = true) }
        assertArrayEquals(sav(1), exported.toByteArray())
    }

    @Test
    fun packageForAnotherGameIsRefused() {
        val game = game("ASVE")
        val other = game("BOTE")
        val storage = SessionStorage(context, game.id, "mgba")
        val coordinator = MelraViaPackageImportCoordinator(
            SessionStorageSaveRamTransferAdapter(storage),
            SessionStorageMelraViaStateTransferAdapter(storage, core),
        )
        val foreign = MelraViaSavePackageCodec.decode(savePackage(other.id, other.sha256, sav(2)))
        // The package carries the other game's id and ROM hash, so it is refused and nothing
        // reaches storage.
        val refused = coordinator.import(foreign, emptyList(), GameIdentity.from(game), core, sav(0)) { true }
        assertEquals("PACKAGE_IDENTITY_MISMATCH", (refused as SaveRamImportResult.Failed).code)
        assertNull(storage.readCanonicalSaveRam())
        // A package exported under another id still belongs to this game through its ROM hash.
        val own = MelraViaSavePackageCodec.decode(savePackage("renamed", game.sha256, sav(2)))
        assertTrue(coordinator.import(own, emptyList(), GameIdentity.from(game), core, sav(0)) { true } is SaveRamImportResult.Succeeded)
        assertArrayEquals(sav(2), storage.readCanonicalSaveRam())
    }

    @Test
    fun saveManagementCopiesDeletesAndRestores() {
        val game = game("ASVE")
        SessionStorage(context, game.id, "mgba").replaceCanonicalSaveRam(sav(3))
        val model = SaveManagementRepository(context).apply { refresh() }.model
        val current = model.entries(game.id).single()
        // Each result carries ok and a text; the text becomes the assertion message when ok is
        // false.
        model.copy(current.id).let { assertTrue(it.text, it.ok) }
        // The copy is a SAV_COPY entry with the same content digest as the current save.
        assertEquals(current.content, model.entries(game.id).single { it.kind == Kind.SAV_COPY }.content)
        // Deleting the current save requires confirmedCurrent = true and moves the save to the
        // trash.
        model.delete(current.id, confirmedCurrent = true).let { assertTrue(it.text, it.ok) }
        assertNull(model.entries(game.id).firstOrNull { it.kind == Kind.SAV })
        val trashed = model.trash().single()
        model.restore(trashed.entry.id).let { assertTrue(it.text, it.ok) }
        // Restoring writes the bytes back to sessions/<game id>/game.sav.
        assertArrayEquals(sav(3), File(context.filesDir, "sessions/${game.id}/game.sav").readBytes())
    }

    @Test
    fun anImportListedAsAnIssueIsLeftOutOfWhatIsReady() {
        val local = (1..3).map { Entry("m$it", "g", Kind.MANUAL, it, content = "local$it", coreId = "mgba") }
        // An in-memory Storage: games g and h, three manual saves for g, no guard refusals, and
        // apply returning the unchanged snapshot.
        val model = SaveManagementModel(object : SaveManagementModel.Storage {
            override fun games() = listOf(SaveManagementModel.Game("g", "G"), SaveManagementModel.Game("h", "H"))
            override fun snapshot() = SaveManagementModel.Snapshot(local, emptyList(), "1")
            override fun guard(game: String, writing: Boolean): String? = null
            override fun apply(revision: String, changes: List<SaveManagementModel.Change>) = snapshot()
        }).apply { refresh() }
        // Game g already holds three manual saves, so its imported snapshot finds no free slot.
        val batch = SaveManagementFlow(model).apply {
            open(listOf(
                Source(Entry("s", "g", Kind.MANUAL, 1, content = "new", coreId = "mgba")),
                Source(Entry("a", "h", Kind.AUTO, content = "auto", coreId = "mgba")),
            ))
        }.batch()
        // Only the manual source for g is an issue; the auto snapshot for h is the one ready item.
        assertEquals(setOf("s"), batch.issues.flatMap { it.sourceIds }.toSet())
        assertEquals(listOf("a"), batch.ready.selected.map { it.choice.source.entry.id })
    }
}
