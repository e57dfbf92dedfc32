/*
 * Checks diagnostics export without Android. DiagnosticRedactor.sanitizeLog strips paths,
 * addresses, game names, ids and stack traces and caps a long log. A package encoded by
 * DiagnosticPackageCodec passes DiagnosticExportDraft.freeze, is written through a
 * DiagnosticExportTransaction and decodes back to the same content. A copy with one byte added to
 * recent.log is refused by freeze.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticPackageTest {
    /**
     * Eight lines: four timestamped entries and four lines of an exception trace.
     */
    private val log = """
        05-01 10:00:00  [信息] 准备启动 · 1.0 · COLD_START
        05-01 10:00:01  [错误] 启动失败 · cannot open /storage/emulated/0/Download/Pocket Quest.gba
        05-01 10:00:02  [提醒] 联机 · peer 192.168.1.23:5555 player@example.com
        java.lang.IllegalStateException: boom
            at com.melravia.app.EmulatorActivity.onCreate(EmulatorActivity.kt:102)
            ... 12 more
        Caused by: java.io.IOException: denied
        05-01 10:00:03  [信息] 游戏结束 · Pocket Quest · game-6f1c2d3e-1111-2222-3333-444455556666
    """.trimIndent()

    private val snapshot = DiagnosticSnapshot(
        appVersion = "1.0", appVersionCode = 1, generatedAt = 1_700_000_000_000L, manufacturer = "Maker",
        model = "Phone", androidRelease = "15", sdkInt = 35, supportedAbis = listOf("arm64-v8a"), networkKind = "wifi",
        gameCount = 1, availableManagedGameCount = 1, missingManagedGameCount = 0, externalGameCount = 0,
        installedSkinCount = 0, defaultGbaCoreId = "mgba", experiencePreset = "standard", displayPreset = "sharp",
        displayMode = "fit", orientationPreference = "auto", hapticStrength = "medium", hideTouchWithController = true,
        cores = listOf(DiagnosticCoreSnapshot("mgba", "0.10", null, "arm64-v8a", true)),
    )

    @Test
    fun logLosesPathsAddressesIdentitiesAndStackTraces() {
        // The title list tells the redactor which game names to remove.
        val clean = DiagnosticRedactor.sanitizeLog(log, listOf("Pocket Quest"))
        // Exception and more catch the exception, caused-by and elided-frames lines.
        listOf("/storage", "192.168", "example.com", "Pocket Quest", "6f1c2d3e", "at com.", "Exception", "more").forEach {
            assertFalse(it, clean.contains(it))
        }
        // Of the eight lines only the four timestamped ones remain; the four trace lines are
        // dropped.
        assertEquals(4, clean.lines().size)
        assertEquals("05-01 10:00:00  [信息] 准备启动 · 1.0 · COLD_START", clean.lines()[0])
        // The storage path is replaced by a [path] marker.
        assertEquals("05-01 10:00:01  [错误] 启动失败 · cannot open [path]", clean.lines()[1])
        // A long log keeps its 80 latest lines, each cut short, well under 64 KiB.
        val long = DiagnosticRedactor.sanitizeLog((1..500).joinToString("\n") { "$it " + "长".repeat(1000) }, emptyList())
        assertEquals(80, long.lines().size)
        // Of 500 lines, the last 80 are kept, numbered 421 to 500. Uncut, 80 lines of about 3000
        // UTF-8 bytes each would exceed 64 KiB.
        assertTrue(long.lines().first().startsWith("421 "))
        assertTrue(long.encodeToByteArray().size < 64 * 1024)
    }

    @Test
    fun exportedPackageRoundTripsAndATamperedOneIsRefused() {
        val draft = DiagnosticExportDraft.freeze(DiagnosticPackageCodec.encode(snapshot, log, listOf("Pocket Quest")), "report.melravia-diagnostics", false)
        val transaction = DiagnosticExportTransaction()
        transaction.prepare(draft)
        // confirm returns true for the same draft that was prepared.
        assertTrue(transaction.confirm(draft))
        val file = File(Files.createTempDirectory("diagnostics").toFile(), draft.fileName)
        // write passes the bytes to the given function and reports the draft's size.
        assertEquals(DiagnosticExportResult.Succeeded(draft.size), transaction.write(file::writeBytes))
        val decoded = DiagnosticPackageCodec.decode(file.readBytes())
        // The package holds the redacted log, not the raw one passed to encode.
        assertEquals(DiagnosticRedactor.sanitizeLog(log, listOf("Pocket Quest")), decoded.recentLog)
        assertEquals(snapshot.generatedAt, decoded.manifest.createdAt)
        assertTrue(decoded.snapshotJson.contains("\"defaultGbaCoreId\":\"mgba\""))

        // The same manifest over a changed log no longer matches its digest.
        val entries = linkedMapOf<String, ByteArray>()
        // Reads every entry into an insertion-ordered map; a null next entry ends the loop through
        // break.
        ZipInputStream(ByteArrayInputStream(file.readBytes())).use { zip ->
            while (true) entries[(zip.nextEntry ?: break).name] = zip.readBytes()
        }
        // Only recent.log changes, by one byte, while the manifest and its recorded digest stay as
        // they were.
        entries["recent.log"] = entries.getValue("recent.log") + "x".encodeToByteArray()
        val tampered = ByteArrayOutputStream().also { output ->
            ZipOutputStream(output).use { zip ->
                entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            }
        }.toByteArray()
        // freeze checks the log against the manifest and throws with the message asserted below.
        val refused = runCatching { DiagnosticExportDraft.freeze(tampered, "report.melravia-diagnostics", false) }
        assertEquals("Diagnostic log checksum mismatch", refused.exceptionOrNull()?.message)
    }
}
