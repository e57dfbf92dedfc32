/*
 * Checks that a save captured by AutomaticBackup comes back byte for byte after the current save
 * is deleted. The test registers a game, writes its save, captures a staging bundle and deletes
 * the save through the model with confirmation. It then rebuilds archive records from the bundle,
 * imports them into the repository and restores them with BackupRestoreFlow. The final assertion
 * compares the save file on disk with the original bytes.
 */
package com.melravia.app

import android.content.Context
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * What a backup stages for a game restores its deleted save. The records are read from the
     * staging folder the way importSelection reads them from the backup folder.
     */
    @Test
    fun capturedSaveRestoresByteForByteAfterDeletion() {
        // The zero-filled 1 KiB ROM carries a text marker at a fixed offset.
        val rom = ByteArray(1024).also { "BACKUP TEST".toByteArray().copyInto(it, 0xA0) }
        val file = File(context.filesDir, "roms/backup.gba").apply { parentFile!!.mkdirs(); writeBytes(rom) }
        val game = GameLibrary(context).addManaged(file.path, "Backup Test", "GBA", sha256(rom), rom.size.toLong())
        // Byte i is (i * 7 + 3) truncated to a byte, so byte 0 is 3 and byte 1 is 10, and a
        // shifted or partial restore fails the comparison.
        val save = ByteArray(32 * 1024) { (it * 7 + 3).toByte() }
        SessionStorage(context, game.id, "mgba").replaceCanonicalSaveRam(save)
        val repository = SaveManagementRepository(context).apply { refresh() }
        val backup = AutomaticBackup(context)
        val staged = backup.capture(repository, game = game.id)
        // single() also asserts that the game has exactly one save entry before deletion.
        val current = repository.model.entries(game.id).single()
        // confirmedCurrent is set as the delete dialog would set it; a failure shows the model's
        // message.
        repository.model.delete(current.id, confirmedCurrent = true).let { assertTrue(it.text, it.ok) }
        val saveFile = File(context.filesDir, "sessions/${game.id}/game.sav")
        assertFalse(saveFile.exists())
        // The bundle's "entries" count says how many "entry.i" property files to read. Each record
        // takes its bytes from the "native" file, or from "file" when "native" is absent, and gets
        // a fresh "staged-i" id.
        val sources = staged.use { bundle ->
            val records = (0 until bundle.metadata.getProperty("entries").toInt()).map { index ->
                val properties = SaveManagementJournal.properties(File(bundle.directory, bundle.metadata.getProperty("entry.$index")).readBytes())
                val entry = SaveManagementArchive.entry(properties).copy(id = "staged-$index")
                SaveManagementArchive.Record(entry, File(bundle.directory, properties.getProperty("native", properties.getProperty("file"))).readBytes(), null)
            }
            repository.importFile(File(context.cacheDir, "staged"), "backup.properties", null, records, emptyMap())
        }
        // Each source's operations come from the same backup object that captured it.
        val outcome = BackupRestoreFlow.restore(repository.model, sources) { backup.createOperations(listOf(it)) }
        assertTrue(outcome.complete)
        assertArrayEquals(save, saveFile.readBytes())
    }
}
