package com.melravia.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.time.Instant
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile

data class SaveManagementLibraryState(
    val loaded: Boolean = false,
    val library: SaveManagementModel.Library? = null,
    val renames: Map<String, String> = emptyMap(),
    val failed: Boolean = false,
    val progress: Float = 0f,
    val message: String = "",
)

class SaveManagementRepository(private val context: Context) : SaveManagementModel.Storage {
    private var catalogue: List<GameEntry> = ArrayList()
    private val imports: MutableList<File> = ArrayList()
    private val importedProgress: MutableMap<String, Pair<String, String>> = HashMap()
    private val model = SaveManagementModel(this)
    private data class LibraryView(
        val state: Map<String, String>,
        val language: UiLanguage,
        val active: List<GameEntry>,
        val removed: List<GameEntry>,
    )
    /**
     * Throws whenever loadState produced no library, including after a failure.
     */
    fun load(store: GameLibraryStore = GameLibraryStore(context)): SaveManagementModel.Library = loadState(store).library ?: error("save-management-snapshot")
    /**
     * Any exception during loading becomes failed = true with no library.
     */
    fun loadState(store: GameLibraryStore = GameLibraryStore(context)): SaveManagementLibraryState =
        runCatching {
            val snapshot = store.catalogue(rebuild = false).filterBuiltIn()
            val state = SaveLibraryConsistency.load(store, snapshot)
            SaveManagementLibraryState(
                loaded = true, library = model.load(state),
                renames = state.displayTitleOverrides
            )
        }.getOrDefault(SaveManagementLibraryState(failed = true))
    fun loadStateWithProgress(
        store: GameLibraryStore,
        report: (Float, String) -> Unit,
        shouldStop: () -> Boolean,
        retry: String,
        single: Int,
        batch: Int,
    ): SaveManagementLibraryState = runCatching {
        report(0.20f, UiStrings.get(context, R.string.save_management_stage_catalogue))
        val snapshot = store.catalogue(rebuild = false).filterBuiltIn()
        // A stop returns the default state, neither loaded nor failed, which keeps a cancelled
        // load distinct from a failure.
        if (shouldStop()) return SaveManagementLibraryState()
        report(0.40f, UiStrings.get(context, R.string.save_management_stage_consistency))
        val state = SaveLibraryConsistency.load(store, snapshot)
        if (shouldStop()) return SaveManagementLibraryState()
        report(0.60f, UiStrings.get(context, R.string.save_management_stage_compatibility))
        // Maps callback progress 0..1 onto 0.60..0.90, so 0.5 reports 0.75. The callback answers
        // whether to continue, and a null library returns the default state.
        val library = model.load(state) { progress, _ ->
            report(0.60f + progress * 0.30f, UiStrings.get(context, R.string.save_management_stage_compatibility))
            !shouldStop()
        } ?: return SaveManagementLibraryState()
        if (shouldStop()) return SaveManagementLibraryState()
        report(1f, UiStrings.get(context, R.string.save_management_stage_complete))
        SaveManagementLibraryState(loaded = true, library = library, renames = state.displayTitleOverrides)
    }.getOrDefault(SaveManagementLibraryState(failed = true))
    override fun read(entry: SaveManagementModel.Entry): SaveManagementArchive.Record {
        val bytes = when {
            // App states come from the per-game compressed file and must match both the entry's
            // state and the game's identity; otherwise this throws. first throws when the game is
            // not in the catalogue.
            entry.kind == SaveManagementModel.Kind.STATE && entry.app -> {
                val game = catalogue.first { it.id == entry.game }
                val state = entry.state ?: error("missing-state")
                val identity = GbaSaveIdentity.target(context, game)
                context.openFileInput("library/${game.id}/states.inner.gz")
                    .use { GZIPInputStream(it).use(GbaStateGuard::unwrapInner) }
                    .let { GbaStateHost.unwrap(it, state, identity) }
                    ?.let(GbaStateHost::rawInner)
                    ?: error("invalid-state")
            }
            entry.path.startsWith("@cache/save-management-import/") -> {
                val source = file(entry.path)
                val size = source.length()
                // The limit is 128 KiB + 16 = 131088 bytes. The digest check rejects a staged file
                // that changed after import.
                require(source.isFile && size in 1L..(128L * 1024L + 16L)) { "invalid-import" }
                source.inputStream().use { it.readNBytes(size.toInt()) }.also {
                    require(SaveManagementJournal.digest(it) == entry.content) { "invalid-import" }
                }
            }
            else -> File(context.filesDir, entry.path).canonicalFile.let {
                require(it.isFile) { "missing-entry" }
                it.readBytes().also { bytes ->
                    if (entry.kind == SaveManagementModel.Kind.STATE) {
                        val payload = GbaStateGuard.unwrapInner(bytes)
                        require(GbaStateHost.unwrap(payload, entry.state ?: error("missing-state"),
                            GbaSaveIdentity.target(context, catalogue.first { it.id == entry.game })) != null) { "invalid-state" }
                    }
                }
            }
        }
        return SaveManagementArchive.Record(entry, bytes, null)
    }
    private fun suggest(
        bytes: ByteArray,
        gameName: String,
        romHash: String?,
        saveCode: String,
        saveTitle: String,
    ): GameEntry? {
        val imported = GbaSaveIdentity.fingerprint(bytes)
        return catalogue.filter { it.type == SourceType.GBA && File(it.romPath).isFile }
            .mapNotNull { game ->
                val target = GbaSaveIdentity.target(context, game)
                // Scores rank ROM hash 1000, save code 900 and title 700, and a matching
                // fingerprint adds 100. For example, a title match with a matching fingerprint
                // scores 800, which is still below a bare code match at 900.
                val strong = when {
                    romHash?.isNotBlank() == true && game.sha256.equals(romHash, true) -> 1_000
                    saveCode.isNotBlank() && target.code.isNotBlank() && saveCode == target.code -> 900
                    saveTitle.isNotBlank() && target.title.isNotBlank() && saveTitle == target.title -> 700
                    else -> 0
                }
                val compatible = imported.size == target.fingerprint?.size && imported.code == target.fingerprint.code
                if (strong == 0 && !compatible) return@mapNotNull null
                game to strong + if (compatible) 100 else 0
            }
            .sortedByDescending { it.second }
            .let { ranked -> ranked.singleOrNull { it.second != ranked.firstOrNull()?.second }?.first }
    }
    fun importFile(
        input: File,
        name: String = input.name,
        game: String? = null,
        records: List<SaveManagementArchive.Record>? = null,
        sources: Map<String, Pair<String, String>>? = null,
        modifiedAt: Long = input.lastModified().coerceAtLeast(0L),
        sourceLocation: String = "",
    ): List<SaveManagementModel.Source> {
        val directory = File(context.cacheDir, "save-management-import").canonicalFile
        // Milliseconds plus the import count plus nanoTime keep staged names distinct between
        // imports.
        val staged = directory.resolve("${Instant.now().toEpochMilli() + imports.size}-${System.nanoTime()}.pending")
        val result = runCatching {
            val source = input.canonicalFile
            require(source.isFile && !source.isLink && source.length() in 1L..SaveManagementArchive.maximum) { context.getString(R.string.save_selection_too_large) }
            // .pll and .json inputs yield no sources and stage nothing.
            if (source.name.endsWith(".pll") || source.name.endsWith(".json")) return@runCatching emptyList()
            val prepared = archiveInput(source) ?: SaveManagementArchive.validateImport(source, 1).raw
            input.inputStream().use { full -> staged.outputStream().use { full.copyTo(it) } }
            require(prepared.isFile && !prepared.isLink) { "invalid-selection" }
            val working = directory.resolve("${Instant.now().toEpochMilli()}-${System.nanoTime()}.staging").apply { mkdirs() }
            // The working directory joins imports before any record is built, so exportSourceSave
            // accepts its files. On failure it is removed from imports and deleted again.
            runCatching {
                staged.copyTo(working.resolve("source.raw"))
                prepared.copyTo(working.resolve("selected.save"))
                imports += working
                val record = SaveManagementArchive.Record(
                    SaveManagementModel.Entry("", game ?: "", SaveManagementModel.Kind.SAV, "", "", working.name, 0L, null, size = prepared.length()),
                    prepared.readBytes(), null,
                )
                val decoded = SaveMigrationFormat.decode(record.bytes)
                val romHash = record.entry.romHash
                val gameId = game ?: catalogue.singleOrNull { it.sha256.equals(romHash, true) }?.id ?: catalogue.firstOrNull { it.id == record.entry.game }?.id
                record.copy(entry = record.entry.copy(displayName = name.cleanDisplaySegment()))?.let { record ->
                    if (!record.entry.app && record.entry.romHash.isNullOrBlank() && gameId == null) throw IllegalStateException(UiStrings.get(context, R.string.save_target_missing))
                    val single = catalogue.filter { File(it.romPath).isFile }.singleOrNull()?.id
                    val core = CoreRepository(context)
                    val received = ArrayList<SaveManagementModel.Source>()
                    var counter = 0

                    // Stages one record into the working directory and appends its source entry.
                    fun receive(
                        item: SaveManagementArchive.Record,
                        original: ByteArray?,
                        decoded: SaveMigrationFormat.Decoded?,
                        selected: String?,
                    ) {
                        // The order is read before counter is incremented, so the Nth received
                        // record uses N.data, N.png and N.original. Any throw aborts the whole
                        // import.
                        val order = counter
                        // Requires room for the data, the preview and a 1,048,576-byte margin. A
                        // 131,072-byte save without a preview needs more than 1,179,648 free
                        // bytes.
                        require(context.cacheDir.usableSpace > item.bytes.size.toLong() + (item.preview?.size ?: 0) + 1_048_576) {
                            "\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u8bbe\u5907\u7a7a\u95f4\u540e\u91cd\u8bd5"
                        }
                        val entry = item.entry
                        // Target resolution order: explicit selection, then a unique ROM hash
                        // match, then the entry's own game id, then (for non-app entries only) a
                        // scored suggestion.
                        val game = if (selected != null) {
                            catalogue.firstOrNull { it.id == selected }
                        } else {
                            catalogue.filter { !entry.romHash.isNullOrBlank() && it.sha256.equals(entry.romHash, true) }
                                .singleOrNull()
                                ?: catalogue.firstOrNull { it.id == entry.game }
                                ?: if (!entry.app) {
                                    suggest(
                                        item.bytes, entry.displayName.ifBlank { entry.gameName }, entry.romHash,
                                        decoded?.code ?: "", decoded?.title ?: "",
                                    )
                                } else null
                        }
                        val identityResult = if (!entry.app && game != null) identity(game, item.bytes, fresh = true)
                        else GbaSaveIdentity.Result(GbaSaveIdentity.Decision.UNKNOWN)
                        val issue = identityProblem(identityResult).ifEmpty {
                            if (entry.kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY) &&
                                GbaSaveImage.parse(item.bytes) == null
                            ) UiStrings.get(context, R.string.save_unrecognized_original) else entry.issue
                        }
                        // An app backup whose ROM hash differs from the local game's hash gets its
                        // own problem text, replacing issue.
                        var problem = if (entry.app && game != null && !entry.romHash.isNullOrBlank() &&
                            !game.sha256.isNullOrBlank() && !entry.romHash.equals(game.sha256, true)
                        ) "\u5907\u4efd\u4e0e\u672c\u673a\u6e38\u620f\u4e0d\u5339\u914d" else issue
                        // Codes are compared when both are present. Titles are compared only when
                        // the decoded code is blank.
                        if (game != null && decoded != null && decoded.container) {
                            val target = GbaSaveIdentity.target(context, game)
                            if (decoded.code.isNotBlank() && target.code.isNotBlank() && decoded.code != target.code ||
                                decoded.code.isBlank() && decoded.title.isNotBlank() && target.title.isNotBlank() &&
                                decoded.title != target.title
                            ) problem = UiStrings.get(context, R.string.save_identity_mismatch)
                        }
                        // App entries need a non-legacy state, a recorded core build and an
                        // installed core that accepts that build. Any failed condition sets the
                        // problem.
                        if (entry.app) {
                            val build = entry.state?.coreBuild
                            val current = build?.let { core.buildIdentity(it.coreId) }
                            if (entry.state?.legacy != false || build == null || current == null ||
                                !current.installed || !current.isStateCompatibleWith(build)
                            ) problem = "\u8fdb\u5ea6\u4e0e\u5f53\u524d\u6a21\u62df\u5668\u4e0d\u517c\u5bb9\uff0c\u8bf7\u4fdd\u7559\u5907\u4efd"
                        }
                        // Uses the first issue-free SAV of the target game, read up to 131088
                        // bytes. It is null when no such save exists.
                        val existingBytes = if (!entry.app && game != null) {
                            model.entries(game.id).firstOrNull {
                                    it.kind == SaveManagementModel.Kind.SAV &&
                                        it.issue.isEmpty()
                                }
                                ?.let { readLimited(file(it.path), 131088) }
                        } else null
                        // Keep the real-time clock data of the save already installed for this game.
                        val retainedBytes = if (!entry.app && issue.isEmpty()) {
                            GbaSaveImage.retainClock(existingBytes, item.bytes)
                        } else item.bytes
                        File(working, "$order.data").also { SaveManagementJournal.write(it, retainedBytes) }
                        item.preview?.let { File(working, "$order.png").also { file -> SaveManagementJournal.write(file, it) } }
                        val originalPath = original?.let {
                            File(working, "$order.original").also { file -> SaveManagementJournal.write(file, it) }
                            "@cache/save-management-import/${working.name}/$order.original"
                        } ?: ""
                        // The id and path come from the working directory name plus the order, so
                        // they are unique per import. The content digest covers the retained
                        // bytes, while originContent covers the original (or the incoming bytes),
                        // so the two differ when a clock was carried over.
                        val imported = entry.copy(
                            id = "external-${working.name}-$order", game = game?.id ?: selected ?: entry.game,
                            path = "@cache/save-management-import/${working.name}/$order.data",
                            originContent = if (!entry.app) SaveManagementJournal.digest(original ?: item.bytes) else "",
                            pinned = false, original = false, originalPath = originalPath,
                            content = SaveManagementJournal.digest(retainedBytes), size = retainedBytes.size.toLong(),
                            issue = issue,
                            contentIdentity = if (entry.app) SaveManagementJournal.digest(retainedBytes)
                            else SaveContentIdentity.of(retainedBytes),
                            originLocation = SaveTimeMetadata.cleanSource(sourceLocation.ifBlank { entry.originLocation }),
                        )
                        // Progress pairs are recorded only when records were supplied and an
                        // original was written.
                        if (records != null && !entry.app && originalPath.isNotEmpty()) importedProgress[originalPath] =
                            imported.originContent to imported.content
                        received.add(
                            SaveManagementModel.Source(
                                imported, problem, false, game?.displayTitle ?: entry.gameName
                            )
                        )
                        counter++
                    }

                    (records ?: record.container).toList().filter {
                        // App backups keep every record. Other imports drop records without an
                        // entry, combined records and 3DS records.
                        if (record.entry.app) return@filter true
                        it.entry != null && !it.isCombined() && !it.is3DS()
                    }.forEach { importedRecord ->
                        receive(
                            SaveManagementArchive.Record(importedRecord.entry.copy(size = importedRecord.bytes.size.toLong()), importedRecord.bytes, importedRecord.preview),
                            decoded?.let { staged.readBytes() },
                            decoded,
                            gameId ?: single,
                        )
                    }
                    received
                } ?: emptyList()
            }.also {
                // On success every other staging directory under the import directory is deleted,
                // so sources from earlier imports lose their files. The .pending files are not
                // directories and are kept here.
                if (it.isSuccess) directory.listFiles()?.filter { it.isDirectory && it.name != working.name }?.forEach(File::deleteRecursively)
                else {
                    imports.removeAll { it == working }
                    working.deleteRecursively()
                }
            }.getOrThrow()
        }
        // Runs whether or not the import succeeded, because the outcome was captured by
        // runCatching and is only rethrown afterwards.
        staged.delete()
        return result.getOrThrow()
    }
    fun selectBareSavTarget(
        input: File,
        game: String,
        name: String = input.name,
        modifiedAt: Long = input.lastModified().coerceAtLeast(0L),
        sourceLocation: String = "",
    ): List<SaveManagementModel.Source> =
        importFile(input, name, game, modifiedAt = modifiedAt, sourceLocation = sourceLocation)
    fun exportSourceSave(entry: SaveManagementModel.Entry, output: OutputStream) {
        require(entry.kind == SaveManagementModel.Kind.SAV && entry.path.startsWith("@cache/save-management-import/"))
        val source = file(entry.path)
        // Exports only from working directories created by importFile in this instance, and only
        // when the size is within 131088 bytes and equals the recorded size.
        require(imports.any { it.canonicalFile == source.parentFile?.canonicalFile } &&
            source.length() == entry.size && entry.size in 1L..(128L * 1024L + 16L))
        val bytes = readLimited(source, 131088)
        check(SaveManagementJournal.digest(bytes) == entry.content && GbaSaveImage.parse(bytes) != null) {
            UiStrings.get(context, R.string.save_source_changed)
        }
        // use closes the caller's stream after writing.
        output.use { it.write(GbaSaveImage.portable(bytes)); it.flush() }
        // The source is hashed again after writing, so a change during export throws even though
        // the output was already written.
        check(source.length() == entry.size && streamHash(source) == entry.content) {
            UiStrings.get(context, R.string.save_export_source_changed)
        }
    }
    @Throws(IOException::class)
    fun isRawSave(file: File): Boolean {
        val header = ByteArray(4)
        file.inputStream().use { it.read(header) }
        // "PK" followed by 3, 5 or 7 marks a ZIP header
        if (header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() && header[2].toInt() in listOf(3, 5, 7)) {
            return false
        }
        return runCatching { ZipFile(file).use { false } }.getOrDefault(true)
    }

    companion object {
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }
}
