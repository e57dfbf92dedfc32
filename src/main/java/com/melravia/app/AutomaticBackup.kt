/*
 * Manages a user-chosen document-tree folder for save backups: it takes and probes the folder
 * grant, stages a backup of the repository's saves in the cache directory, and hands the staged
 * files to BackupFolderStore for publishing. Reading goes the other way: a record's manifest lists
 * metadata sidecars, and each file read is checked against the ledger's expected digest before
 * entries are listed or imported. Shared preferences hold the folder, owner, failure flag and last
 * attempted day, while three companion locks keep daily runs, user operations and folder setup
 * from overlapping. A folder pinned by describe, chooseFiles or openExport stays pinned until
 * release is called.
 */
package com.melravia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.RemoteException
import android.provider.DocumentsContract
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.time.LocalDate
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The today supplier sets the day that daily and create use, so the date can be fixed from outside
 * instead of read from the clock.
 */
internal class AutomaticBackup(
    private val context: Context,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // Receives each phase with its duration in milliseconds; create reports the capture phase
    // itself and passes the same callback on to publish. The default ignores both values.
    internal var timing: (BackupFolderStore.Phase, Long) -> Unit = { _, _ -> }
    // Keys used here are root, failed, owner and attemptedDay.
    private val prefs = context.getSharedPreferences("automatic-backup", Context.MODE_PRIVATE)
    private val tree = BackupDocumentTree(context)
    // Reading this while no folder is set throws IllegalStateException with a localized message,
    // so store and every path through it fail until acceptFolder has succeeded.
    private val root: String
        get() = prefs.getString("root", null)
            ?: throw IllegalStateException(UiStrings.get(context, R.string.backup_enable_required))

    // True as soon as a root string is stored, even if the folder has since been removed or its
    // grant revoked; available checks whether the folder can still be reached.
    val configured get() = prefs.contains("root")
    val failure get() = prefs.getBoolean("failed", false)
    // Listing the children proves the grant can still be used, and any exception from either call
    // becomes false instead of propagating.
    fun available() = configured && runCatching {
        if (tree.directory(root)) { tree.children(root); true } else false
    }.getOrDefault(false)
    // Created once and then reused. The lock stops two threads from each storing a different UUID,
    // and check makes a failed commit throw instead of handing out an id that was never saved.
    private val owner: String
        get() = synchronized(LOCK) {
            prefs.getString("owner", null) ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString("owner", it).commit())
            }
        }
    // A new store is built on each access, so it always uses the current root and owner; the
    // ledger file lives in private app storage.
    private val store get() = BackupFolderStore(tree, root, owner, File(context.filesDir, "automatic-backup-ledger.properties"))

    @Throws(FileNotFoundException::class)
    fun records(group: BackupFolderStore.Group) = store.records(group)

    // The picker opens at the current root when there is one and asks for read, write and
    // persistable grants, which acceptFolder then requires.
    fun chooseFolder() = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        putExtra(DocumentsContract.EXTRA_INITIAL_URI, if (configured) Uri.parse(root) else BackupDocumentTree.initial())
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
        )
    }

    // Only the read and write bits of flags are kept. For example, READ|WRITE|PERSISTABLE gives
    // grant READ|WRITE and passes, while READ alone fails the require before any permission is
    // taken.
    @Throws(RemoteException::class, IOException::class)
    fun acceptFolder(uri: Uri, flags: Int) {
        require(BackupDocumentTree.allowed(uri)) {
            UiStrings.get(context, R.string.backup_folder_required)
        }
        val grant = flags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        require(grant == (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        context.contentResolver.takePersistableUriPermission(uri, grant)
        // For the documents tree, its existing children are passed to chooseRoot so it can pick
        // one of them. The preference is the last path segment of the stored root, so choosing
        // again leans toward the same subfolder.
        val document = BackupDocumentTree.document(uri).toString()
        val documentId = DocumentsContract.getTreeDocumentId(uri)
        val children = if (documentId == BackupDocumentTree.DOCUMENTS) tree.children(document)
            else emptyMap()
        val preference = if (configured) {
            DocumentsContract.getDocumentId(Uri.parse(root)).substringAfterLast('/')
        } else {
            null
        }
        val choice = BackupDocumentTree.chooseRoot(documentId, children.keys, preference)
            ?: throw IllegalStateException(UiStrings.get(context, R.string.backup_missing_original))
        // Trees rooted at either root id are used as they are. Otherwise the chosen child is
        // created or looked up by name, and a missing name fails with the same message as a null
        // choice.
        val selected = if (documentId == BackupDocumentTree.ROOT_ID ||
            documentId == BackupDocumentTree.LEGACY_ROOT_ID
        ) {
            document
        } else if (choice.create) {
            tree.create(document, choice.name, true)
        } else {
            children[choice.name] ?: throw IllegalStateException(
                UiStrings.get(context, R.string.backup_missing_original),
            )
        }
        require(tree.directory(selected))
        // Once configured, the new folder must have the same document id as the stored root, so
        // picking again can restore a grant but cannot move backups to a different folder.
        check(
            !configured || DocumentsContract.getDocumentId(Uri.parse(root)) ==
                DocumentsContract.getDocumentId(Uri.parse(selected)),
        )
        // Writing random bytes to a uniquely named file and reading back a matching digest shows
        // that the grant allows both writing and reading before root is saved. The probe file is
        // then deleted.
        val probe = tree.create(selected, ".access-${UUID.randomUUID()}", false)
        val expected = UUID.randomUUID().toString().toByteArray(Charsets.UTF_8)
        tree.output(probe).use { it.write(expected) }
        check(BackupFolderStore.hash(tree.input(probe)) == SaveManagementJournal.digest(expected))
        check(tree.delete(probe))
        if (".nomedia" !in tree.children(selected)) {
            tree.output(tree.create(selected, ".nomedia", false)).use { it.flush() }
        }
        // The root is stored only after every check passes, and a successful setup clears any
        // earlier failure flag.
        check(prefs.edit().putString("root", selected).putBoolean("failed", false).commit())
    }

    // Verifies the record and pins its folder before opening a multi-select picker inside it. The
    // pin stays in place after the intent is returned, so the caller must pass the record to
    // release.
    fun chooseFiles(record: BackupFolderStore.Record) = run {
        check(available()) {
            UiStrings.get(context, R.string.backup_location_unavailable)
        }
        store.verify(record)
        BackupFolderStore.pin(tree.identity(record.folder))
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(record.folder))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    @Throws(RemoteException::class, IOException::class)
    fun createOperations(games: Collection<String>) = games.distinct().forEach {
        create(BackupFolderStore.Group.OPERATIONS, it)
    }

    // Called before each read, so a cancellation takes effect at the next read and not in the
    // middle of one.
    private fun checkRead(cancelled: () -> Boolean) {
        if (cancelled()) throw CancellationException()
    }

    private fun checkedInput(uri: String, cancelled: () -> Boolean): InputStream {
        checkRead(cancelled)
        val delegate = tree.input(uri)
        // The single-argument array read of FilterInputStream goes through the three-argument
        // override, so every read path checks for cancellation first.
        return object : FilterInputStream(delegate) {
            override fun read() = checkRead(cancelled).let { super.read() }
            override fun read(buffer: ByteArray, offset: Int, length: Int) = checkRead(cancelled).let {
                `in`.read(buffer, offset, length)
            }
        }
    }

    // Each entry's metadata sidecar is capped at 1L shl 20 = 1,048,576 bytes and must match the
    // ledger digest before it is parsed.
    fun describe(
        record: BackupFolderStore.Record,
        cancelled: () -> Boolean = { false },
    ): List<SaveManagementModel.Entry> {
        BackupFolderStore.pin(tree.identity(record.folder))
        try {
            val ledger = store
            val expected = ledger.expected(record)
            val resolve = ledger.resolver(record.folder)
            // A missing entries property throws before anything is read, and the range check keeps
            // a corrupt count from driving up to 100,000 reads.
            val count = record.manifest.getProperty("entries").toInt()
            require(count in 0..100_000)
            return (0 until count).mapNotNull { index ->
                checkRead(cancelled)
                val metadalePath = record.manifest.getProperty("entry.$index")
                val metadata = SaveManagementTransferLimits.input(checkedInput(resolve(metadalePath), cancelled), 1L shl 20).use {
                    it.readBytes()
                }
                check(SaveManagementJournal.digest(metadata) == expected[metadalePath])
                val properties = SaveManagementJournal.properties(metadata)
                val removed = properties.getProperty("removedAt")?.toLong()
                // The window is 30 × 86,400,000 = 2,592,000,000 ms. An entry removed 31 days ago
                // is 2,678,400,000 ms old and is dropped; a removedAt in the future gives a
                // negative difference and is dropped too.
                if (removed != null && System.currentTimeMillis() - removed !in 0L until 30L * 86_400_000L)
                    return@mapNotNull null
                SaveManagementArchive.entry(properties).copy(removedAt = removed)
            }.also {
                // The ledger lookup and the cancellation check run again once every entry has been
                // read, and any exception they raise goes through the same release path below.
                ledger.expected(record)
                checkRead(cancelled)
            }
        } catch (failure: Throwable) {
            // On success the folder stays pinned for the caller to release.
            release(record)
            throw failure
        }
    }

    // Passing the manifest's own URI as the only selection makes importSelection include every
    // entry. The pin is released whether the import succeeds or throws.
    fun readBackup(
        record: BackupFolderStore.Record,
        repository: SaveManagementRepository,
        games: Set<String>? = null,
    ): List<SaveManagementModel.Source> {
        BackupFolderStore.pin(tree.identity(record.folder))
        return try {
            importSelection(
                record,
                listOf(Uri.parse(store.resolve(record.folder, "backup.properties"))),
                repository,
                games,
            )
        } finally {
            release(record)
        }
    }

    // Accepts null so callers can release unconditionally.
    fun release(record: BackupFolderStore.Record?) {
        record?.let { BackupFolderStore.unpin(tree.identity(it.folder)) }
    }

    // The picker starts at the marker's parent: a document id such as a/b/c gives a/b, while an id
    // without a slash is used whole. Only a persistable read grant is requested.
    fun chooseExportFolder(marker: Uri) =
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            val parent = DocumentsContract.getDocumentId(marker).substringBeforeLast('/')
            putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri(marker.authority, parent),
            )
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
        }

    // The record's folder is rebuilt inside the granted tree and must be the tree root or lie
    // below it, so a grant for an unrelated tree is refused. Only the read bit of flags is
    // persisted.
    fun openExport(folder: Uri, flags: Int, marker: Uri): BackupFolderStore.Record {
        require(folder.authority == marker.authority)
        val parent = DocumentsContract.getDocumentId(marker).substringBeforeLast('/')
        val deviceFolder = DocumentsContract.buildDocumentUriUsingTree(folder, parent)
        val exportRoot = BackupDocumentTree.document(folder)
        require(
            parent == DocumentsContract.getTreeDocumentId(folder) ||
                DocumentsContract.isChildDocument(context.contentResolver, exportRoot, deviceFolder),
        )
        context.contentResolver.takePersistableUriPermission(
            folder,
            flags and Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        val selected = deviceFolder.toString()
        // A throwaway store with a random cache ledger is used to read and verify the record, so
        // the configured backup ledger is left untouched. The pin taken here must be freed with
        // release.
        val reference = BackupFolderStore(
            tree = tree,
            root = selected,
            owner = javaClass.name,
            ledger = File(context.cacheDir, UUID.randomUUID().toString()),
        )
        val record = reference.readRecord(selected)
        reference.verify(record)
        BackupFolderStore.pin(tree.identity(record.folder))
        return record
    }

    // Lines starting with '#' are dropped, so the bytes depend only on the key/value lines. The
    // ISO_8859_1 round trip keeps every byte unchanged, and joining with "\n" leaves out the final
    // newline.
    private fun stable(properties: Properties) =
        String(SaveManagementJournal.encode(properties), Charsets.ISO_8859_1)
            .lineSequence()
            .filterNot { it.startsWith('#') }
            .joinToString("\n")
            .toByteArray(Charsets.ISO_8859_1)

    // Blank game names fall back to the game id; capture stores a name only when exactly one
    // distinct value remains.
    private fun gameNames(entries: List<SaveManagementModel.Entry>) =
        entries.map { it.gameName.ifBlank { it.game } }
            .distinctBy { it }

    // Path-reserved and control characters become '_', and the result is cut to 64 characters. For
    // example, "Zelda: Minish/Cap" becomes "Zelda_ Minish_Cap", and an all-space name becomes
    // "Game".
    private fun clean(name: String) =
        name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(64).ifBlank { "Game" }

    // Stages the selected saves, their sidecars and the manifest properties in a fresh cache
    // directory. On any failure the directory is deleted; on success the returned Bundle owns it,
    // and closing the Bundle deletes it.
    fun capture(
        repository: SaveManagementRepository,
        ids: Set<String>? = null,
        game: String? = null,
        forExport: Boolean = false,
    ): Bundle = synchronized(SaveManagementSessionGate) {
        val root = File(context.cacheDir, "backup-stage-${UUID.randomUUID()}")
        check(root.mkdir())
        var entryIndex = 0
        // Numbers the staged file names; separate from the manifest entry index.
        var fileIndex = 0
        var total = 0L
        val properties = Properties()
        val export = SaveExportNames()
        return try {
            val snapshot = repository.snapshotForBackup(game)
            var selected = snapshot.entries.filter {
                (ids == null || it.id in ids) &&
                    (!forExport || SaveExportSelection.eligible(it))
            }
            if (forExport) {
                // An export needs at least one entry, and when ids are given, every one of them
                // must still exist and be eligible; otherwise the source changed since it was
                // chosen.
                check(selected.isNotEmpty() && (ids == null || selected.size == ids.size)) {
                    UiStrings.get(context, R.string.save_export_source_changed)
                }
                selected.forEach { source ->
                    repository.guard(source.game, false)?.let { error(it) }
                }
            }
            // Exports carry no stored materials, so the repository is asked for them only when
            // making a backup.
            val material = if (forExport) emptyList()
            else repository.readOnlyMaterials(game, true)
            // Null means the whole library; otherwise removed entries and preserved materials are
            // limited to the games of the selected entries.
            val affected = (if (ids != null || game != null) selected.map { it.game }.toSet() else null)
            fun put(path: String, bytes: ByteArray) {
                require(BackupFolderStore.safePath(path))
                total += bytes.size
                // The staged total across all files may not pass 2L shl 30 = 2,147,483,648 bytes,
                // and the cache must keep more than 1 MiB free beyond each file's size.
                require(total <= 2L shl 30 && context.cacheDir.usableSpace > bytes.size + (1L shl 20))
                val output = File(root, path)
                // A path collision would silently replace staged data, so it fails instead.
                check(!output.exists())
                output.parentFile!!.mkdirs()
                output.writeBytes(bytes)
            }
            fun add(entry: SaveManagementModel.Entry, removed: SaveManagementModel.Removed? = null) {
                val game = repository.read(entry)
                // App snapshots and entries with an issue keep their bytes as they are; other
                // saves are converted, and the unconverted bytes are kept at the .native path
                // below when they differ.
                val bytes = if (entry.app || entry.issue.isNotEmpty()) game.bytes
                    else GbaSaveImage.portable(game.bytes)
                val location = "${gameFolder(entry)}/${
                    when {
                        removed != null -> if (SaveManagementModel.isUserDeleted(removed.reason)) "Recently deleted" else "Replaced"
                        entry.app -> "Snapshots"
                        else -> "Saves"
                    }
                }"
                // A backup path looks like Pokemon-<first 8 digest chars>/Saves/1-slot1.sav. The
                // counter runs across both current and removed entries, so names stay unique even
                // when display names repeat.
                val path = if (forExport) {
                    export.path(entry)
                } else {
                    "$location/${++fileIndex}-${clean(entry.displayName.ifBlank { entry.kind.name.lowercase() })}${
                            if (entry.app) ".state"
                            else if (entry.displayName.endsWith(".sav", true)) "" else ".sav"
                        }"
                }
                put(path, bytes)
                val metadata = SaveManagementArchive.metadata(entry)
                metadata.setProperty("file", path)
                removed?.let {
                    metadata.setProperty("removedAt", it.at.toString())
                    metadata.setProperty("removedReason", it.reason)
                }
                if (!bytes.contentEquals(game.bytes)) {
                    val nativePath = "$path.native"
                    put(nativePath, game.bytes)
                    metadata.setProperty("native", nativePath)
                }
                game.preview?.let {
                    val previewPath = "$path.png"
                    put(previewPath, it)
                    metadata.setProperty("preview", previewPath)
                }
                if (!entry.app && entry.originContent.isNotEmpty()) {
                    material.firstOrNull {
                        it.game == entry.game &&
                            it.category == SaveManagementRepository.MaterialCategory.IMPORTED &&
                            it.sha256 == entry.originContent
                    }?.let { original ->
                        val originalPath = "${gameFolder(entry)}/Originals/" +
                            "${entry.originContent}-${clean(original.name)}"
                        // Originals are named by content, so entries sharing one write it only once.
                        if (!File(root, originalPath).exists()) {
                            put(originalPath, repository.readBackupMaterial(original))
                        }
                        metadata.setProperty("original", originalPath)
                    }
                }
                // Each entry's sidecar sits next to its file, and the manifest points at sidecars,
                // not at save files.
                val metadataPath = "$path.properties"
                put(metadataPath, stable(metadata))
                properties.setProperty("entry.$entryIndex", metadataPath)
                entryIndex++
            }
            selected.forEach { add(it) }
            // Removed entries from the last 30 days go only into full backups, never into exports
            // or id-limited captures.
            val removed = if (forExport || ids != null) emptyList() else
                snapshot.removed.filter {
                    (affected == null || it.entry.game in affected) &&
                        System.currentTimeMillis() - it.at in 0L until 30L * 86_400_000L
                }
            removed.forEach { add(it.entry, it) }
            // Preserved materials are copied only when no ids are given, and an unreadable item
            // aborts the whole capture instead of being skipped.
            material.filter {
                    ids == null && (affected == null || it.game in affected) && it.category in setOf(
                        SaveManagementRepository.MaterialCategory.IMPORTED,
                        SaveManagementRepository.MaterialCategory.TRANSACTION,
                        SaveManagementRepository.MaterialCategory.UNVERIFIED_RECOVERY,
                        SaveManagementRepository.MaterialCategory.LEGACY,
                        SaveManagementRepository.MaterialCategory.UNDO,
                        SaveManagementRepository.MaterialCategory.BACKUP,
                    )
                }.forEach { item ->
                    check(item.readable)
                    put("Preserved/${item.path}", repository.readBackupMaterial(item))
                }
            // The entries count includes removed entries, while games, saves and snapshots count
            // only the selected current ones.
            properties.setProperty("entries", entryIndex.toString()); properties.setProperty("games", selected.map { it.game }.distinct().size.toString())
            gameNames(selected).singleOrNull()?.let { properties.setProperty("name", it) }
            properties.setProperty("saves", selected.count { !it.app }.toString()); properties.setProperty("snapshots", selected.count { it.app }.toString())
            put(".nomedia", ByteArray(0))
            put("README.txt", UiStrings.get(
                context,
                if (forExport) R.string.save_export_readme else R.string.backup_readme,
            ).toByteArray())
            // If the repository's revision moved during staging, the capture fails and its staged
            // files are deleted.
            check(repository.snapshotForBackup(game).revision == snapshot.revision) {
                UiStrings.get(context, R.string.save_source_changed)
            }; Bundle(root, properties)
        } catch (failure: Throwable) { root.deleteRecursively(); throw failure }
    }

    // The digest suffix keeps two games with the same cleaned name in separate folders.
    private fun gameFolder(entry: SaveManagementModel.Entry) =
        "${clean(entry.gameName.ifBlank { entry.game })}-${SaveManagementJournal.digest(entry.game.toByteArray(Charsets.UTF_8)).take(8)}"

    // Runs at most once per day unless forced, and never without a configured folder. If today's
    // daily backup already exists, older ones are rotated; otherwise a backup is created only when
    // the library has entries.
    fun daily(force: Boolean = false): Unit = synchronized(DAILY_LOCK) {
        val day = today().toString()
        if (!configured || (!force && (attemptedDay == day || prefs.getString("attemptedDay", null) == day))) return
        // The in-memory mark stops further runs in this process even if saving the day fails. The
        // stored day is removed before the work and written back afterwards, so a run that stops
        // partway leaves no stored day behind.
        attemptedDay = day
        check(prefs.edit().remove("attemptedDay").commit())
        BackupTaskProgress.start()
        val result = runCatching {
            if (store.existingDaily(day) != null) store.rotate(BackupFolderStore.Group.DAILY)
            else if (SaveManagementRepository(context).snapshot().entries.isNotEmpty())
                create(BackupFolderStore.Group.DAILY)
        }
        prefs.edit().putString("attemptedDay", day).putBoolean("failed", result.isFailure).commit()
        BackupTaskProgress.finish(result.isFailure)
    }

    // Selected URIs are compared by authority and document id. Choosing the manifest imports every
    // entry; otherwise an entry is taken when its file or its sidecar was chosen.
    fun importSelection(
        record: BackupFolderStore.Record,
        uris: List<Uri>,
        repository: SaveManagementRepository,
        selectedGames: Set<String>? = null,
    ): List<SaveManagementModel.Source> {
        val ledger = BackupFolderStore(tree, record.folder, javaClass.name, File(context.cacheDir, UUID.randomUUID().toString()))
        val expected = ledger.expected(record)
        val resolve = ledger.resolver(record.folder)
        val selected = uris.map(::keyOf).toSet()
        val selectedManifest = keyOf(Uri.parse(resolve("backup.properties"))) in selected
        val count = record.manifest.getProperty("entries").toInt()
        require(count in 0..100_000)
        val records = mutableListOf<SaveManagementArchive.Record>()
        val materials = LinkedHashMap<String, ByteArray>()
        val expectedKeys = mutableSetOf<String>()
        if (selectedManifest) expectedKeys += keyOf(Uri.parse(resolve("backup.properties")))
        val budget = SaveManagementTransferLimits.Budget(SaveManagementApplyMemory.currentLimit())
        // Every read must be listed in the ledger, match its digest and stay within 64L shl 20 =
        // 67,108,864 bytes, and it counts against the shared memory budget.
        fun readChecked(path: String): ByteArray {
            check(path in expected)
            val bytes = SaveManagementTransferLimits.input(tree.input(resolve(path)), 64L shl 20).use {
                it.readBytes()
            }
            check(SaveManagementJournal.digest(bytes) == expected[path])
            budget.add(bytes.size)
            return bytes
        }
        repeat(count) { index ->
            val metadataPath = record.manifest.getProperty("entry.$index")
            val properties = SaveManagementJournal.properties(readChecked(metadataPath))
            val entryPath = properties.getProperty("file")
            val entryUri = keyOf(Uri.parse(resolve(entryPath)))
            val metadataUri = keyOf(Uri.parse(resolve(metadataPath)))
            if (selectedManifest || entryUri in selected || metadataUri in selected) {
                expectedKeys += entryUri; expectedKeys += metadataUri
                val removed = properties.getProperty("removedAt")?.toLong()
                if (removed != null && System.currentTimeMillis() - removed !in 0L until 30L * 86_400_000L) return@repeat
                // Ids built as record id plus index keep entries from different backups distinct.
                val metadata = SaveManagementArchive.entry(properties).copy(id = "${record.id}-$index", removedAt = removed)
                if (selectedGames != null && metadata.game !in selectedGames) return@repeat
                // The .native copy is preferred when present, and its digest and size must match
                // the metadata.
                val bytes = readChecked(properties.getProperty("native", entryPath))
                check(SaveManagementJournal.digest(bytes) == metadata.content && bytes.size.toLong() == metadata.size)
                properties.getProperty("original")?.let { materials[metadata.id] = readChecked(it) }
                val preview = properties.getProperty("preview")?.let(::readChecked)
                records += SaveManagementArchive.Record(metadata, bytes, preview)
            }
        }
        // A chosen file that is not the manifest, an entry file or a sidecar (a preview, for
        // example) leaves selected outside expectedKeys and fails the check, as does a selection
        // whose entries were all skipped.
        check(expectedKeys.containsAll(selected) && records.isNotEmpty()) {
            UiStrings.get(context, R.string.backup_choose_data)
        }
        ledger.expected(record)
        return repository.importFile(
            File(context.cacheDir, record.id),
            "backup.properties",
            null,
            records,
            materials,
        )
    }

    // Tree and plain document URIs for the same document give the same key.
    private fun keyOf(uri: Uri) = uri.authority + ":" + DocumentsContract.getDocumentId(uri)

    @Throws(RemoteException::class, IOException::class)
    fun create(group: BackupFolderStore.Group, game: String? = null): BackupFolderStore.Record {
        // Daily runs and user operations hold separate locks, so each kind runs one at a time
        // while the two kinds can overlap.
        val lock = if (group == BackupFolderStore.Group.DAILY) DAILY_LOCK else OPERATIONS_LOCK
        return synchronized(lock) {
            check(available()) {
                UiStrings.get(context, R.string.backup_enable_required)
            }
            // The shared LOCK serializes .nomedia creation with other folder setup.
            synchronized(LOCK) {
                if (".nomedia" !in tree.children(root)) {
                    tree.output(tree.create(root, ".nomedia", false)).use { it.flush() }
                }
            }
            val captureStarted = System.nanoTime()
            val repository = SaveManagementRepository(context)
            // The daily capture runs inside the session gate's management call over the whole
            // library; other captures take only the optional game filter.
            val bundle = if (group == BackupFolderStore.Group.DAILY)
                SaveManagementSessionGate.management(repository.libraryEntries.map { it.id }) {
                    capture(repository)
                }
            else capture(repository, game = game)
            timing(
                BackupFolderStore.Phase.CAPTURE,
                (System.nanoTime() - captureStarted) / 1_000_000,
            )
            // use deletes the staged directory after publishing, whether publish succeeds or
            // throws. Progress is reported only for daily runs.
            bundle.use {
                store.publish(it.directory, it.metadata, group, today().toString(), timing = timing) { c, t ->
                    if (group == BackupFolderStore.Group.DAILY) BackupTaskProgress.update(c, t)
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun export(repository: SaveManagementRepository, ids: Set<String>?, destination: Uri, name: String) = synchronized(OPERATIONS_LOCK) {
        val documentFolder = BackupDocumentTree.document(destination).toString()
        // The destination may not be the backup root or lie inside it. With root id
        // primary:Backups, primary:Backups/x is refused, while primary:BackupsOld is allowed
        // because of the trailing slash.
        if (configured) {
            val selectedFolder = DocumentsContract.getDocumentId(Uri.parse(documentFolder))
            val rootFolder = DocumentsContract.getDocumentId(Uri.parse(root))
            check(
                selectedFolder != rootFolder &&
                    !selectedFolder.startsWith("$rootFolder/"),
            ) {
                UiStrings.get(context, R.string.backup_export_separate)
            }
        }
        val folderName = SaveExportNames.safe(name)
        val exportToken = UUID.randomUUID().toString()
        // An eight-character random suffix gives each export its own new folder, even when the
        // same name is reused.
        val folder = tree.create(
            documentFolder,
            "$folderName-${exportToken.take(8)}",
            true,
        )
        // The ledger is only needed while publishing, so it is deleted on both success and
        // failure.
        val reference = File(context.cacheDir, "export-ledger-${UUID.randomUUID()}")
        try {
            capture(repository, ids, forExport = true).use { bundle ->
                BackupFolderStore(tree, folder, UUID.randomUUID().toString(), reference).publish(
                    bundle.directory,
                    bundle.metadata,
                    BackupFolderStore.Group.DAILY,
                    LocalDate.now().toString(),
                    true,
                )
            }
        } catch (failure: Throwable) {
            reference.delete()
            throw failure
        }
        reference.delete()
        name
    }

    // Owns the staged directory, and closing deletes it along with everything in it.
    data class Bundle(val directory: File, val metadata: Properties) : Closeable {
        override fun close() {
            directory.deleteRecursively()
        }
    }

    companion object {
        /**
         * Shared by all instances in the process, so a new AutomaticBackup does not repeat today's
         * attempt.
         */
        private var attemptedDay: String? = null
        private val LOCK = Any()
        private val DAILY_LOCK = Any()
        private val OPERATIONS_LOCK = Any()
        const val FOLDER_REQUEST = 1110
        const val RESTORE_REQUEST = 1111
        const val EXPORT_FOLDER_REQUEST = 1112
        /**
         * A single worker thread runs submitted daily tasks one after another.
         */
        val worker: ExecutorService = Executors.newSingleThreadExecutor()
        /**
         * The application context keeps the queued task from holding on to an activity.
         */
        fun startDaily(context: Context): Future<*> = worker.submit { AutomaticBackup(context.applicationContext).daily() }
    }
}
