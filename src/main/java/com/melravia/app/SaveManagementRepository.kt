/*
 * Stores, lists, imports and applies game saves under the app's private files directory, acting as
 * the Storage behind SaveManagementModel. refresh() rebuilds the game catalogue, decides which
 * games are frozen for writing and expires old recovery copies. snapshotForBackup() hashes every
 * managed file into per-scope revisions. apply, restore and importChanges all lead to
 * applyCheckedLocked, which compares the expected revision, plans a map of writes and deletions,
 * checks the revision again and commits through SaveManagementJournal. Every path goes through
 * file(), which confines it beneath the files or cache root and rejects symlinks, while
 * readLimited and streamHash do the size-capped reading and hashing that the rest relies on.
 * Imports are staged in per-call cache directories that are tracked in imports until discardImport
 * removes them.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import com.melravia.app.SaveManagementModel.Change
import com.melravia.app.SaveManagementModel.Entry
import com.melravia.app.SaveManagementModel.Kind
import com.melravia.app.SaveManagementModel.RecoveryScope
import com.melravia.app.SaveManagementModel.Snapshot
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Storage implementation for save management.
 *
 * The read-only material discovery enumerates every managed save directory
 * and keeps all I/O confined beneath the private root.
 *
 * Storage backed by the app files directory. Every apply is checked against a revision and
 * committed through the journal.
 */
class SaveManagementRepository(
    private val context: Context,
    private val applyMemoryLimit: Long? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : SaveManagementModel.Storage {
    // Every root-relative path used as a journal key, snapshot key or entry path resolves against
    // this directory, unless it starts with the "@cache/" prefix.
    private val root = context.filesDir
    // Journal commits take maps of root-relative paths to new bytes, where null means delete,
    // together with the hashes those paths are expected to have now.
    private val journal = SaveManagementJournal(root)
    // Holds the last library view; libraryView() reuses it only while the library preferences and
    // the UI language are unchanged.
    private var libraryViewCache: LibraryView? = null
    // Holds active and removed library games plus bare session directories; it is rebuilt by
    // refresh() and by every snapshotForBackup() call.
    private var catalogue: List<GameEntry>
    // Holds only active games whose ROM can be opened and yields at least one byte; games()
    // exposes this list to the model.
    private var availableGames: List<GameEntry>

    // Property initialisers and init blocks run in textual order, so this block can rely only on
    // context, root, journal and libraryViewCache, which are declared above it.
    init { catalogue = dataCatalogue(); availableGames = libraryView().active.filter { readableGame(it) } }

    // Set when the root transaction area is pending or when expiring recovery copies fails;
    // guard() then refuses every write.
    private var globalWritesBlocked = false
    // Becomes true once an unscoped snapshot has rebuilt recoveryOwners; scoped recovery snapshots
    // check it before trusting that index.
    private var recoveryIndexReady = false
    // Holds the per-import cache directories created by importFile; exportSourceSave accepts only
    // files whose parent is listed here.
    private val imports = mutableListOf<File>()
    // Caches sameRestoration results per (source, current) pair, because each miss reads both
    // saves; refresh clears it, and refreshRecovery and refreshGames prune it.
    private val restorationChecks = ConcurrentHashMap<Pair<SaveManagementModel.Entry, SaveManagementModel.Entry>, Boolean>()
    // Maps a recovery archive directory name to the game and kind it belongs to, so a scoped
    // snapshot can open just that scope's archives instead of listing all of them.
    private val recoveryOwners = linkedMapOf<String, SaveManagementModel.RecoveryScope>()
    // Maps the staged original path of a prepared import to its (originContent, content) pair;
    // applyCheckedLocked skips re-decoding that original when the pair still matches.
    private val importedProgress = linkedMapOf<String, Pair<String, String>>()
    // Caches one identity target per game id; identity(refresh = true) and snapshotForBackup drop
    // entries so that targets are rebuilt.
    private val identityTargets = linkedMapOf<String, GbaSaveIdentity.Target>()
    // Holds the games that refresh found unsafe to write; readSnapshotEntry also adds games whose
    // live save cannot be read.
    private val blockedGames = linkedSetOf<String>()
    // When set, it is called with each file just before streamHash or readLimited opens it.
    internal var readObserver: ((File) -> Unit)? = null
    // It is initialised last, so every field above is already set when this repository is handed
    // to the model.
    val model = SaveManagementModel(this, clock)

    // Cache record for libraryView: state and language form the validity key, and active and
    // removed are the loaded lists.
    private data class LibraryView(
        val state: Map<String, String>,
        val language: UiLanguage,
        val active: List<GameEntry>,
        val removed: List<GameEntry>,
    )

    // Returns the cached view when the preference map and the UI language both equal the cached
    // ones. Otherwise it loads active and removed games, then reads the preferences again and
    // throws the saves-changed message if they moved during loading, so a view never mixes two
    // library states. Only a consistent view is cached.
    private fun libraryView(): LibraryView {
        val preferences = LibraryStatePreferences(context, "library")
        val before = preferences.getAll()
        val language = AppSettingsStore(context).uiLanguage()
        libraryViewCache?.takeIf { it.state == before && it.language == language }?.let { return it }
        val repository = GameLibrary(context)
        val active = repository.all()
        val removed = repository.removedGames()
        check(preferences.getAll() == before) { UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again) }
        return LibraryView(before, language, active, removed).also { libraryViewCache = it }
    }

    // Active entries come first, so distinctBy keeps the active copy of a game that is also listed
    // as removed. A session directory such as "sessions/abc" whose name is made only of letters,
    // digits, dots, underscores and hyphens, and which has no library entry, is added as
    // GameEntry(id = "abc", title = "abc", platform = "GBA").
    private fun dataCatalogue(): List<GameEntry> {
        val entries = libraryView().let { (it.active + it.removed).distinctBy(GameEntry::id) }
        // Session directories without a library entry are listed as bare GBA games.
        val legacy = File(root, "sessions").listFiles().orEmpty().filter { dir -> dir.isDirectory && dir.name.matches(Regex("[A-Za-z0-9._-]+")) && entries.none { it.id == dir.name } }
        return entries + legacy.map { GameEntry(id = it.name, title = it.name, platform = "GBA") }
    }

    // Reads the current library instead of availableGames, so a game added or removed since the
    // last refresh is judged as it is now.
    fun gameAvailable(id: String): Boolean {
        val game = libraryView().active.find { it.id == id } ?: return false
        return readableGame(game)
    }

    // Is false when the game has no ROM URI, when the resolver returns no stream, when the ROM is
    // empty, or when opening or reading throws.
    private fun readableGame(game: GameEntry) = game.romUri?.let { Uri.parse(it) }
        ?.let { runCatching { context.contentResolver.openInputStream(it)?.use { it.read() >= 0 } ?: false }.getOrDefault(false) } ?: false

    // When GbaSaveIdentity finds no identity in the bytes, it returns UNKNOWN without building a
    // target. refresh = true drops the cached target so that getOrPut builds a fresh one from the
    // game.
    private fun identity(game: GameEntry, bytes: ByteArray, refresh: Boolean = false): GbaSaveIdentity.Result {
        if (GbaSaveIdentity.identify(bytes) == null) return GbaSaveIdentity.Result(GbaSaveIdentity.Decision.UNKNOWN)
        if (refresh) identityTargets.remove(game.id)
        val target = identityTargets.getOrPut(game.id) { GbaSaveIdentity.target(context, game) }
        return GbaSaveIdentity.assess(bytes, target)
    }

    // Only MISMATCH and DAMAGED produce a message; every other decision yields "", which callers
    // treat as no identity problem.
    private fun identityProblem(result: GbaSaveIdentity.Result): String = when (result.decision) {
        GbaSaveIdentity.Decision.MISMATCH -> UiStrings.get(context, R.string.save_identity_mismatch)
        GbaSaveIdentity.Decision.DAMAGED -> UiStrings.get(context, R.string.save_identity_damaged)
        else -> ""
    }

    // A missing path is not pending. An existing non-directory, a non-empty directory, a path that
    // fails confinement in file(), or a directory that cannot be listed all count as pending, so
    // an unreadable transaction area keeps writes frozen.
    private fun pending(directory: File): Boolean {
        if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return false
        return runCatching { file(relative(directory)); !directory.isDirectory || checkNotNull(directory.listFiles()).isNotEmpty() }.getOrDefault(true)
    }

    companion object {
        private const val CURRENT_NAME_FILE = "game.sav.properties"

        /**
         * Lets callers run journal recovery on the files directory without constructing a
         * repository.
         */
        fun recover(context: Context) = SaveManagementJournal(context.filesDir).recover()
        /**
         * Chooses the snapshot in the same way applyCheckedLocked and validateSources do: the
         * recovery scope when given, else the non-empty game set, else the full snapshot. This
         * keeps revisions compared like for like.
         */
        private fun currentSnapshot(
            scope: SaveManagementModel.RecoveryScope?,
            repository: SaveManagementRepository,
            games: Set<String>
        ) = scope?.let(repository::recoverySnapshot) ?: games.takeIf(Set<String>::isNotEmpty)
            ?.let(repository::snapshotGames)
            ?: repository.snapshot()

        // Fails when the saves read earlier no longer match what is on disk.
        internal fun validateSources(
            expected: SaveManagementModel.Snapshot,
            readHashes: Map<String, String>,
            currentHashes: Map<String, String>,
            scope: SaveManagementModel.RecoveryScope?,
            chosen: List<SaveManagementModel.Change>,
            repository: SaveManagementRepository,
            games: Set<String>,
            imported: Map<String, ByteArray>,
        ) {
            // The current snapshot must match what was read before: same identity revision, same
            // read hashes once imported paths are left out, and every file in currentHashes still
            // hashing the same on disk.
            val current = currentSnapshot(scope, repository, games)
            val stable =
                current.identityRevision == expected.identityRevision
                    && current.readHashes.filterKeys { it !in imported.keys } == readHashes
                    && currentHashes.filterKeys { it !in imported.keys }.all { (path, hash) ->
                        SaveManagementJournal.hash(repository.file(path)) == hash
                    }
            check(stable) {
                UiStrings.get(repository.context, R.string.ui_saves_have_changed_go_back_and_select_again)
            }
            // Unscoped validation is finished at this point; the quarantine check below applies
            // only to recovery restores.
            scope ?: return
            // Every chosen target must still be a removed entry whose removal time lies 0 to
            // 2_592_000_000 ms (30 × 86_400_000, thirty days) in the past; a future timestamp also
            // fails.
            val quarantined = chosen.mapNotNull(SaveManagementModel.Change::target)
            for (target in quarantined) {
                val removed = current.removed.firstOrNull { removed -> removed.entry.path == target.path }
                // Removed saves stay restorable for 30 days.
                if (removed != null && repository.clock() - removed.at in 0L until 2_592_000_000L)
                    continue
                error(UiStrings.get(repository.context, R.string.ui_saves_have_changed_go_back_and_select_again))
            }
        }
    }

    // Exposes the catalogue as of the last refresh or snapshot, including removed games and bare
    // session directories.
    val libraryEntries: List<GameEntry> get() = catalogue

    // Returns the frozen-safety message when any write block applies: the global flag, blocked
    // games, pending root or per-game transactions, or a recovery fence in any game directory.
    fun getRecoveryWarning(): String? = if (globalWritesBlocked || blockedGames.isNotEmpty() || pending(File(root, ".save-management-transactions")) || catalogue.any { SaveRecoveryFence.present(directory(it.id)) || pending(File(directory(it.id), ".transactions")) }) UiStrings.get(context, R.string.save_safety_frozen) else null

    // Order matters here: caches are cleared, the catalogue and available games are rebuilt, the
    // global block is recomputed, then each idle game is checked. The model is refreshed, and
    // recovery expiry runs only when nothing is blocked, followed by a second model refresh.
    fun refresh() {
        restorationChecks.clear(); catalogue = dataCatalogue()
        blockedGames.clear(); availableGames = libraryView().active.filter { readableGame(it) }
        globalWritesBlocked = pending(File(root, ".save-management-transactions"))
        // Games with a running session are skipped, so they never enter blockedGames in this pass;
        // guard() refuses them separately as busy.
        catalogue.filterNot { SaveManagementSessionGate.busy(it.id) }.forEach { game
            -> val directory = directory(game.id); if (globalWritesBlocked || SaveRecoveryFence.present(directory) || pending(File(directory, ".transactions"))) { blockedGames += game.id; return@forEach }
            // Backups here are the top-level .sav files other than the live save and the undo
            // save.
            val backups = children(directory).filter { it.name.endsWith(".sav") && it.name != "game.sav" && it.name != "sram-undo.sav" }
            // A game is blocked only when both hold: the live save fails to parse or to match its
            // manifest, and at least one backup cannot be read or parsed. If the live save is
            // good, backups are ignored; if it is bad but every backup parses, the game is still
            // writable.
            if (runCatching {
                    val current = readLimited(file(relative(File(directory, "game.sav"))), 131088)
                    GbaSaveImage.parse(current) != null && SaveRamManifestPolicy.matches(
                        SaveRamManifestPolicy.decode(readLimited(file(relative(File(directory, "game.sav.json"))), 1048576)),
                        game.id,
                        current,
                    )
                }.getOrDefault(false).not() &&
                backups.any { runCatching { GbaSaveImage.parse(readLimited(it, 131088)) == null }.getOrDefault(true) }
            ) { blockedGames += game.id; return@forEach }
            // Legacy migration runs under the management gate for this game, and any exception
            // thrown inside it blocks the game.
            if (directory.isDirectory && runCatching {
                    SaveManagementSessionGate.management(listOf(game.id)) {
                        val quick = directory.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".quick.state") }
                        // Each "<slot>.quick.state" file triggers SessionStorage's legacy quick
                        // migration for that slot, and an unsuccessful migration throws.
                        quick.forEach { state ->
                            val slot = state.name.removeSuffix(".quick.state")
                            val migration = SessionStorage(context, game.id, slot).legacyQuickMigration
                            check(migration.successful) { "旧进度未能完整迁移，请保留原数据并重试" }
                        }
                        // Without a migration marker and without any legacy .sav besides the live
                        // and undo saves, there is nothing left to inspect.
                        if (!File(directory, "legacy-save-migration.properties").exists() && directory.listFiles().orEmpty().none { it.name.endsWith(".sav") && it.name != "game.sav" && it.name != "sram-undo.sav" }) return@management
                        val core = CoreSelectionStore(context).resolvedCoreId(game)
                        val storage = SessionStorage(context, game.id, core)
                        // A blocked startup read of the save RAM blocks the game, unless
                        // SessionStorage reports a legacy save RAM conflict.
                        if (!storage.legacySaveRamConflict && storage.inspectSaveRam() is SaveRamStartupRead.Blocked) throw IllegalStateException(UiStrings.get(context, R.string.save_safety_start_blocked))
                    }
                }.isFailure) blockedGames += game.id
        }
        model.refresh()
        if (!globalWritesBlocked && blockedGames.isEmpty()) {
            // Expiry is deferred while any game still has a recovery fence or pending
            // transactions.
            if (catalogue.any { SaveRecoveryFence.present(directory(it.id)) || pending(File(directory(it.id), ".transactions")) }) return
            // A failed expiry freezes every write, because the recovery area may be partly
            // committed.
            if (runCatching { expireRecovery() }.isFailure) globalWritesBlocked = true
            // The model is refreshed a second time so that it no longer lists the archives that
            // expiry deleted.
            model.refresh()
        }
    }


    // A discovered file with its owning game id (null for root transaction files and for recovery
    // archives with unreadable metadata) and its category.
    private data class MaterialCandidate(
        val file: File,
        val game: String?,
        val category: MaterialCategory
    )

    // The ordinal is a sort key in readOnlyMaterials, so reordering the constants changes the
    // listing order.
    enum class MaterialCategory {
        ACTIVE,
        LEGACY,
        UNDO,
        BACKUP,
        COPY,
        TRANSACTION,
        UNVERIFIED_RECOVERY,
        IMPORTED,
    }

    // sha256 is null when hashing failed or the file changed while being hashed, and readable
    // mirrors that. recognizedSave requires a readable file of at most 131088 bytes that parses as
    // a GBA save image.
    data class ReadOnlyMaterial(
        val path: String,
        val game: String?,
        val name: String,
        val size: Long,
        val sha256: String?,
        val time: Long,
        val category: MaterialCategory,
        val recognizedSave: Boolean,
        val readable: Boolean
    )


    // Lists entries only when the directory itself resolves through file() to a directory.
    // Symlinked children and children that fail confinement are dropped, and any exception gives
    // an empty list.
    private fun children(directory: File): List<File> = runCatching {
        val relative = relative(directory)
        val safeDirectory = runCatching { file(relative) }.getOrNull()
        if (safeDirectory?.isDirectory != true) {
            return@runCatching emptyList()
        }
        safeDirectory.listFiles().orEmpty().filter { child ->
            !Files.isSymbolicLink(child.toPath()) && runCatching { file(relative(child)) }.isSuccess
        }
    }.getOrElse { emptyList() }

    // Collects the files of every catalogue game, or of just the given one, plus the root
    // transaction areas and the recovery archives that need attention. Nothing is read here except
    // recovery metadata and recovery data hashes.
    private fun materialCandidates(game: String?): List<MaterialCandidate> {
        val candidates = mutableListOf<MaterialCandidate>()
        // Adds only regular files, without following links, that pass the predicate.
        fun addFiles(directory: File, owner: String?, category: MaterialCategory, predicate: (File) -> Boolean) {
            children(directory)
                .filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && predicate(it) }
                .forEach {
                    candidates.add(MaterialCandidate(it, owner, category))
                }
        }
        // Transaction directories hold files directly and in one level of subdirectories.
        fun transactions(directory: File, owner: String?) {
            addFiles(directory, owner, MaterialCategory.TRANSACTION) { true }
            children(directory).filter { it.isDirectory }.forEach {
                addFiles(it, owner, MaterialCategory.TRANSACTION) { true }
            }
        }
        // With a null game, every catalogue game is scanned, including removed games and bare
        // session directories.
        for (entry in catalogue.filter { game == null || it.id == game }) {
            val directory = directory(entry.id)
            // Top-level .sav files: "game.sav" is the active save, "sram-undo.sav" the undo copy,
            // and any other name counts as legacy.
            children(directory)
                .filter {
                    Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) && it.name.endsWith(".sav")
                }
                .forEach { file ->
                    candidates.add(MaterialCandidate(file, entry.id, when (file.name) {
                        "game.sav" -> MaterialCategory.ACTIVE
                        "sram-undo.sav" -> MaterialCategory.UNDO
                        else -> MaterialCategory.LEGACY
                    }))
                }
            // Each subdirectory is filtered by extension, so only .sav backups, copies and import
            // originals, and only .state or .json protection files, are listed.
            addFiles(File(directory, "sram-backups"), entry.id, MaterialCategory.BACKUP) { it.extension == "sav" }
            addFiles(File(directory, "protection"), entry.id, MaterialCategory.LEGACY) { it.extension in setOf("state", "json") }
            addFiles(File(directory, "managed-copies"), entry.id, MaterialCategory.COPY) { it.extension == "sav" }
            addFiles(File(directory, "import-originals"), entry.id, MaterialCategory.IMPORTED) { it.extension == "sav" }
            transactions(File(directory, ".transactions"), entry.id)
            transactions(File(directory, ".transactions-staging"), entry.id)
        }
        // The root transaction areas have no owning game and are listed even when a single game is
        // requested.
        transactions(File(root, ".save-management-transactions"), null)
        transactions(File(root, ".save-management-staging"), null)
        // Each recovery archive directory is expected to hold "data" and "entry.properties".
        children(File(root, "save-management/recovery")).filter { it.isDirectory }.forEach { directoryResult ->
            val data = File(directoryResult, "data")
            val metadataPath = File(directoryResult, "entry.properties")
            // An archive without a regular data file has nothing to list and is skipped.
            if (!Files.isRegularFile(data.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return@forEach
            }
            // Yields (entry, removedAt), or null when the metadata cannot be read, exceeds 1 MiB,
            // lacks a parsable removedAt, or has a negative one.
            val parsed = runCatching {
                val properties = SaveManagementJournal.properties(readLimited(file(relative(metadataPath)), 1024 * 1024))
                val entry = SaveManagementArchive.entry(properties)
                val removedAt = properties.getProperty("removedAt").toLong()
                require(removedAt >= 0)
                entry to removedAt
            }.getOrNull()
            // Entries removed 30 days ago or more, and entries whose data still matches their metadata, are not listed.
            if (parsed != null) {
                if (clock() - parsed.second >= 30L * 86_400_000L) {
                    return@forEach
                }
                val valid = runCatching { parsed.first.size == data.length() && parsed.first.content == streamHash(file(relative(data))) }.getOrDefault(false)
                if (valid) {
                    return@forEach
                }
            }
            // Archives with unreadable metadata have no owner and are listed whatever game is
            // requested; those owned by another game are skipped.
            val owner = parsed?.first?.game
            if (game != null && owner != null && owner != game) {
                return@forEach
            }
            candidates.add(MaterialCandidate(data, owner, MaterialCategory.UNVERIFIED_RECOVERY))
        }
        // Keeps the first candidate found for each root-relative path.
        return candidates.distinctBy { relative(it.file) }
    }

    // Lists materials with size, hash, time and category, sorted by game id, then category order,
    // then modification time. With includeBackupMetadata it also lists companion files next to
    // each candidate and save-recovery-required markers.
    fun readOnlyMaterials(game: String? = null, includeBackupMetadata: Boolean = false): List<ReadOnlyMaterial> {
        var candidates = materialCandidates(game)
        // For each candidate, siblings whose base name equals the candidate's full name or base
        // name are added. For "sram-backups/1.sav" that adds "1.sav.json" and "1.json", and also
        // "1.sav" itself, which distinctBy later drops because the original comes first. Inside
        // unverified recovery archives every regular sibling is added.
        if (includeBackupMetadata) {
            val extended = candidates.toMutableList()
            candidates.forEach { candidate ->
                val source = candidate.file
                children(source.parentFile).filter { it.nameWithoutExtension == source.name || it.nameWithoutExtension == source.nameWithoutExtension || candidate.category == MaterialCategory.UNVERIFIED_RECOVERY }
                    .filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
                    .forEach { extended.add(MaterialCandidate(file(relative(it)), candidate.game, MaterialCategory.UNVERIFIED_RECOVERY)) }
            }
            // A game directory holding a "save-recovery-required" marker contributes the marker
            // itself as an unverified recovery file.
            val requiredRoots = catalogue.filter { game == null || it.id == game }.mapNotNull { entry ->
                val markerFile = File(directory(entry.id), "save-recovery-required")
                if (markerFile.exists()) {
                    MaterialCandidate(file(relative(markerFile)), entry.id, MaterialCategory.UNVERIFIED_RECOVERY)
                } else null
            }
            extended.addAll(requiredRoots)
            candidates = extended.distinctBy { relative(it.file) }
        }
        return candidates.map { candidate ->
            val file = candidate.file
            // Size and time are captured before hashing; if either differs afterwards, the file
            // changed during hashing and the hash is discarded.
            val size = file.length()
            val modifiedAt = file.lastModified()
            val verified = runCatching {
                val regularHash = streamHash(file(relative(file)))
                if (file.length() != size || file.lastModified() != modifiedAt) error("changed")
                regularHash
            }.getOrNull()
            // Only files that hashed cleanly and are at most 131088 bytes (128 KiB plus 16) are
            // parsed as GBA saves.
            val gbaValid = verified != null && size <= 131088L && runCatching { GbaSaveImage.parse(readLimited(file(relative(file)), 131088)) != null }.getOrDefault(false)
            val imported = candidate.category == MaterialCategory.IMPORTED
            // Imported originals take their display name from the sibling "<name>.properties"
            // file; a missing, oversized or blank name falls back to the file name.
            val displayName = if (!imported) file.name else runCatching {
                val metadata = SaveManagementJournal.properties(readLimited(file(relative(File(file.parentFile, file.nameWithoutExtension + ".properties"))), 1024 * 1024))
                SaveManagementArchive.cleanDisplayName(metadata.getProperty("displayName", ""))
            }.getOrDefault("").ifBlank { file.name }
            // A null game sorts as "", so materials without a game come first.
            ReadOnlyMaterial(relative(file), candidate.game, displayName, size, verified, modifiedAt, candidate.category, gbaValid, verified != null)
        }.sortedWith(
            compareBy<ReadOnlyMaterial> { it.game.orEmpty() }
                .thenBy { it.category.ordinal }
                .thenBy { it.time },
        )
    }

    // Hashes the whole file as lowercase SHA-256 hex via SaveManagementJournal.hex in 64 KiB
    // chunks, with no size cap; the observer is told before the file is opened.
    private fun streamHash(file: File): String { readObserver?.invoke(file); return MessageDigest.getInstance("SHA-256").also { digest -> file.inputStream().use { input -> val buffer = ByteArray(65536); while (true) { val read = input.read(buffer); if (read < 0) break; if (read > 0) digest.update(buffer, 0, read) } } }.digest().let { SaveManagementJournal.hex(it) } }

    // The length must be within 0..limit before reading, and the running total is checked again
    // during the read, so a file that grows past the limit after the first check still fails. For
    // example, a 131089-byte file with limit 131088 fails the first check.
    private fun readLimited(file: File, limit: Int): ByteArray { readObserver?.invoke(file); require(file.length() in 0..limit); return file.inputStream().use { input -> val collected = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = input.read(buffer); if (read < 0) break; if (read == 0) continue; require(collected.size().toLong() + read <= limit); collected.write(buffer, 0, read) }; collected.toByteArray() } }

    // Rereads at most 64 MiB and fails unless both the size and the digest still equal the listed
    // values.
    internal fun readBackupMaterial(material: ReadOnlyMaterial): ByteArray {
        check(material.readable && material.sha256 != null)
        val raw = readLimited(file(material.path), 64 * 1024 * 1024)
        check(raw.size.toLong() == material.size && SaveManagementJournal.digest(raw) == material.sha256)
        return raw
    }

    // Writes a listed material to output under the management gate. It first checks that the
    // material is still discovered with the same path, game and category and still has its
    // recorded size and hash, then streams it while hashing, and finally checks the streamed bytes
    // and a fresh file hash against the recorded ones.
    fun exportReadOnlyMaterial(material: ReadOnlyMaterial, output: OutputStream) {
        // Material without a game may come from any game in the catalogue.
        SaveManagementSessionGate.management(material.game?.let { listOf(it) } ?: catalogue.map { it.id }) {
            val candidate = materialCandidates(material.game).firstOrNull {
                relative(it.file) == material.path && it.game == material.game &&
                        it.category == material.category
            }
            if (candidate == null || !material.readable || material.sha256 == null)
                throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
            // Checked before any byte is written, so a file that changed since listing produces no
            // output.
            val source = file(material.path)
            if (source.length() != material.size || streamHash(source) !=
                material.sha256
            ) throw IllegalStateException(
                UiStrings.get(context, R.string.save_source_changed)
            )
            val digest = MessageDigest.getInstance("SHA-256")
            var exported = 0L
            // use closes output even when a check below throws, so a failed export still leaves
            // the stream closed.
            output.use { stream ->
                source.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer); if (count < 0) break
                        if (count == 0) continue
                        exported += count
                        // Stops as soon as more bytes arrive than were recorded, so a file that
                        // grew is never copied past its listed size.
                        if (exported > material.size) throw IllegalStateException(
                            UiStrings.get(
                                context,
                                R.string.save_export_source_changed
                            )
                        )
                        digest.update(buffer, 0, count)
                        stream.write(buffer, 0, count)
                    }
                    stream.flush()
                }
            }
            // Formats each byte as two lowercase hex digits for comparison with the recorded
            // sha256.
            val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Rechecks after writing: the byte count, the digest of the streamed bytes, and a
            // fresh size and hash of the source must all match, otherwise the export is reported
            // as changed.
            if (exported != material.size || hash != material.sha256 ||
                source.length() != material.size || streamHash(source) != material.sha256
            ) throw IllegalStateException(
                UiStrings.get(context, R.string.save_export_source_changed)
            )
        }
    }

    // Exports into a fresh UUID directory under the cache, using the material name passed through
    // safe(), for example "my save (1).sav" becomes "my_save__1_.sav". On any failure the file and
    // the directory are deleted and the error is rethrown.
    fun exportReadOnlyMaterial(material: ReadOnlyMaterial): File {
        val directory = File(context.cacheDir, "save-material-export/${UUID.randomUUID()}")
        // mkdirs returns false when the directory already exists or cannot be created, so both
        // cases fail here.
        check(directory.mkdirs())
        val output = File(
            directory, material
                .name.safe()
        )
        try {
            output.outputStream().use { exportReadOnlyMaterial(material, it) }
            // Confirms the written copy has the listed size and hash before returning it.
            check(output.length() == material.size && streamHash(output) == material.sha256)
            return output
        } catch (cause: Throwable) {
            output.delete()
            directory.delete()
            throw cause
        }
    }

    // Moves legacy SRAM backups, the undo save and protection states of idle games into the
    // recovery area. Each file is committed once, keyed by a marker derived from its path and
    // hash, so content that changes later gets a new marker and is moved again.
    private fun migrateLegacyProtection() {
        val removed = snapshot().removed.toMutableList()
        for (game in catalogue.filterNot { SaveManagementSessionGate.busy(it.id) }) {
            val root = directory(game.id)
            val sram = File(root, "sram-backups").listFiles().orEmpty()
                .filter { it.isFile && it.extension == "sav" } +
                listOf(File(root, "sram-undo.sav")).filter { it.isFile }
            val states = File(root, "protection").listFiles().orEmpty()
                .filter { it.isFile && it.extension == "state" }
            // SRAM candidates (backups and the undo save) come first, then protection states.
            for (candidate in sram + states) {
                val prior = relative(candidate)
                // The hash taken here is rechecked inside the gate just before committing, so a
                // file that changes in between is not recorded under a stale marker.
                val priorSha = streamHash(file(prior))
                // Marks a legacy file that has already been moved into the recovery area.
                val marker = "save-management/migrated/${
                    SaveManagementJournal.digest((prior + priorSha).toByteArray())
                }"
                if (file(marker).exists()) continue
                val raw = readLimited(file(prior), 64 * 1024 * 1024)
                // An SRAM file that does not parse as a GBA save is skipped and gets no marker.
                val entry = if (candidate in sram) {
                    GbaSaveImage.parse(raw) ?: continue
                    SaveManagementModel.Entry(
                        UUID.randomUUID().toString(), game.id,
                        SaveManagementModel.Kind.SAV, 0, candidate.lastModified(), priorSha, "", "", prior,
                        "", null, game.sha256, game.displayTitle, raw.size.toLong(),
                        candidate.name
                    )
                } else {
                    // A state needs a sibling "<name>.json" that names this game, has the same
                    // checksum (ignoring case) and size, and carries a core build; otherwise it is
                    // skipped.
                    val reference = runCatching {
                        val metadata = File(candidate.parentFile, "${candidate.nameWithoutExtension}.json")
                        parseState(readLimited(file(relative(metadata)), 1024 * 1024))
                    }.getOrNull()
                    if (reference == null || reference.gameId != game.id ||
                        !reference.checksumSha256.equals(priorSha, true) ||
                        reference.byteSize != raw.size || reference.coreBuild == null
                    ) continue
                    // Protection states become manual entries, with slot 1 when the metadata has
                    // none.
                    SaveManagementModel.Entry(
                        UUID.randomUUID().toString(), game.id,
                        SaveManagementModel.Kind.MANUAL,
                        reference.slot ?: 1, reference.createdAt, priorSha, "", "", prior,
                        reference.coreBuild.coreId,
                        reference.copy(
                            kind = SaveAssetKind.MANUAL_STATE,
                            slot = reference.slot ?: 1
                        ), game.sha256, game.displayTitle, raw.size.toLong(),
                        candidate.name
                    )
                }
                val recovery = "save-management/recovery/${entry.id}"
                val meta = SaveManagementArchive.metadata(entry)
                    .apply {
                        setProperty("reason", "被替换")
                        setProperty("removedAt", clock().toString())
                    }
                // A matching copy removed within the last 30 days is already kept for recovery.
                val retained = removed.any {
                    clock() - it.at in 0 until 2_592_000_000L &&
                            it.entry.issue.isEmpty() &&
                            SaveRecoveryPolicy.same(it.entry, entry)
                }
                // The marker file always gets the hash; the data and metadata are written only
                // when no retained copy exists.
                val changes = linkedMapOf<String, ByteArray?>(marker to priorSha.toByteArray())
                if (!retained) {
                    changes["$recovery/data"] = raw
                    changes["$recovery/entry.properties"] = SaveManagementJournal.encode(meta)
                }
                // Commits under the game's management gate, passing the current hash of every
                // target path as the expected state.
                SaveManagementSessionGate.management(listOf(game.id)) {
                    check(streamHash(file(prior)) == priorSha)
                    journal.commit(changes, changes.keys.associateWith { SaveManagementJournal.hash(file(it)) })
                }
                // The new removal is added to the in-memory list so later candidates in this pass
                // see it as retained.
                if (!retained) removed += SaveManagementModel.Removed(
                    entry, "被替换", clock()
                )
            }
        }
    }

    // Deletes recovery archives older than thirty days, but only when the clock can be trusted.
    // The stored wall time, elapsed time and boot count are compared with the current ones; an
    // unreliable clock returns without deleting and without updating the stored values, while a
    // first run just records them and proceeds.
    private fun expireRecovery() {
        val clocks = context.getSharedPreferences("save-recovery-clock", Context.MODE_PRIVATE)
        val now = clock()
        val elapsed = SystemClock.elapsedRealtime()
        // Is -1 when the boot count setting is unavailable.
        val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        if (clocks.contains("wall")) {
            val prior = clocks.getLong("wall", now)
            // After a reboot the elapsed time cannot be compared, so only the wall clock is checked.
            val reliable = if (boot == clocks.getInt("boot", boot)) SaveRecoveryPolicy.clockStable(
                prior, clocks.getLong("elapsed", elapsed), now,
                elapsed
            ) else now >= prior && now - prior < 2_592_000_000L
            if (!reliable) return
        }
        // commit() writes synchronously and must succeed before anything is deleted.
        check(clocks.edit().putLong("wall", now).putLong("elapsed", elapsed).putInt("boot", boot).commit())
        val changes = linkedMapOf<String, ByteArray?>()
        File(root, "save-management/recovery").listFiles().orEmpty()
            .filter { it.isDirectory }
            .forEach { directory ->
                val meta = File(directory, "entry.properties")
                if (!meta.isFile) return@forEach
                // A missing, non-numeric or unreadable removedAt gives null, which keeps the
                // archive.
                val removedAt = runCatching {
                    SaveManagementJournal.properties(
                        readLimited(
                            file(relative(meta)),
                            1024 * 1024
                        )
                    ).getProperty("removedAt")?.toLongOrNull()
                }.getOrNull()
                val reason = runCatching {
                    SaveManagementJournal.properties(
                        readLimited(
                            file(relative(meta)),
                            1024 * 1024
                        )
                    ).getProperty("reason")
                }.getOrNull()
                // Deletes only archives whose reason is one of the two accepted values and whose
                // removedAt is non-negative and at least 2_592_000_000 ms old; everything else is
                // kept.
                if (reason !in listOf("已删除", "被替换") || removedAt == null || removedAt < 0 || clock() - removedAt < 2_592_000_000L) return@forEach
                // All three archive files are scheduled for deletion, including a preview that may
                // not exist.
                listOf("entry.properties", "data", "preview.png").forEach {
                    changes[relative(File(directory, it))] = null
                }
            }
        if (changes.isEmpty()) return
        // Commits the deletions against the current hashes of those paths.
        journal.commit(changes, changes.keys.associateWith { SaveManagementJournal.hash(file(it)) })
    }

    // Only games with a readable ROM as of the last refresh are offered to the model.
    override fun games() = availableGames.map {
        SaveManagementModel.Game(it.id, it.displayTitle, it.sha256)
    }

    // Full snapshot: every catalogue game and every recovery archive, with no scope.
    override fun snapshot(): SaveManagementModel.Snapshot = snapshotForBackup(null)

    // Missing required keys throw from JSONObject. buildSha256 and sourceOperationId become null
    // when they are JSON null or blank, and a missing or zero slot becomes null.
    private fun parseState(raw: ByteArray): SaveAssetRef {
        val json = JSONObject(raw.toString(Charsets.UTF_8))
        val coreJson = json.optJSONObject("core")
        val identity = coreJson?.let {
            CoreBuildIdentity(
                coreId = it.getString("coreId"),
                artifactVersion = it.getString("artifactVersion"),
                buildSha256 = if (it.isNull("buildSha256")) {
                    null
                } else {
                    it.optString("buildSha256").takeIf(String::isNotBlank)
                },
                abi = it.getString("abi"),
                installed = it.optBoolean("installed", false),
                stateSchemaVersion = it.optInt("stateSchemaVersion", 1),
            )
        }
        return SaveAssetRef(
            assetId = json.getString("assetId"),
            kind = SaveAssetKind.valueOf(json.getString("kind")),
            gameId = json.getString("gameId"),
            coreBuild = identity,
            createdAt = json.getLong("createdAt"),
            byteSize = json.getInt("byteSize"),
            checksumSha256 = json.getString("checksumSha256"),
            schemaVersion = json.optInt("schemaVersion", 1),
            slot = json.optInt("slot").takeIf { it > 0 },
            sourceOperationId = if (json.isNull("sourceOperationId")) {
                null
            } else {
                json.optString("sourceOperationId").takeIf(String::isNotBlank)
            },
            legacy = json.optBoolean("legacy", false),
        )
    }

    // Writes the same keys parseState reads; null slot, sourceOperationId and buildSha256 become
    // JSON null so they read back as null, and "core" is omitted when there is no core build.
    private fun stateJson(ref: SaveAssetRef) = JSONObject().apply {
        put("schemaVersion", ref.schemaVersion)
        put("assetId", ref.assetId)
        put("kind", ref.kind.name)
        put("gameId", ref.gameId)
        put("createdAt", ref.createdAt)
        put("byteSize", ref.byteSize)
        put("checksumSha256", ref.checksumSha256)
        put("slot", ref.slot ?: JSONObject.NULL)
        put("legacy", ref.legacy)
        put("sourceOperationId", ref.sourceOperationId ?: JSONObject.NULL)
        ref.coreBuild?.let {
            put("core", JSONObject().apply {
                put("coreId", it.coreId)
                put("artifactVersion", it.artifactVersion)
                put("buildSha256", it.buildSha256 ?: JSONObject.NULL)
                put("abi", it.abi)
                put("installed", it.installed)
                put("stateSchemaVersion", it.stateSchemaVersion)
            })
        }
    }.toString().toByteArray(Charsets.UTF_8)

    // Sanitises the game id, so "a/b" maps to "sessions/a_b" and a blank id maps to
    // "sessions/game".
    private fun directory(game: String) = File(root, "sessions/${game.safe()}")

    // Produces forward-slash paths relative to the files root; a file outside the root yields ".."
    // segments, which file() rejects.
    private fun relative(f: File) = f.relativeTo(root).invariantSeparatorsPath

    // Paths prefixed with "@cache/" resolve under the cache directory; traversal segments and symlinks are rejected.
    private fun file(path: String): File {
        // Only the "@cache/" prefix switches the base; everything else resolves under the files
        // root.
        val cacheRoot = if (path.startsWith("@cache/")) context.cacheDir else root
        val unnamespaced = path.removePrefix("@cache/")
        // Rejects ".", "..", and blank segments, so "a//b", a leading slash or a trailing slash
        // all fail.
        require(unnamespaced.split('/').none { it == ".." || it == "." || it.isBlank() })
        return File(cacheRoot, unnamespaced).also { target ->
            require(target.canonicalFile.toPath().startsWith(cacheRoot.canonicalFile.toPath()))
            var cursor: File? = target
            // Walks from the target up to the base, rejecting any component that is itself a
            // symlink, even one that points inside the base.
            while (cursor != null && cursor != cacheRoot) {
                require(!Files.isSymbolicLink(cursor.toPath()))
                cursor = cursor.parentFile
            }
        }
    }

    // Replaces every character outside letters, digits, dot, underscore and hyphen with "_", and
    // turns a blank result into "game".
    private fun String.safe() = replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "game" }

    // For each tracked import directory whose canonical parent is the cache import area, deletes
    // its regular non-link files and then the directory. It then forgets all imports and
    // imported-progress pairs.
    fun discardImport() {
        imports.forEach { file ->
            if (file.canonicalFile.parentFile == File(context.cacheDir, "save-management-import").canonicalFile) {
                file.listFiles().orEmpty().forEach {
                    if (it.isFile && !Files.isSymbolicLink(it.toPath())) it.delete()
                }
            }
            file.delete()
        }
        imports.clear()
        importedProgress.clear()
    }

    /**
     * Builds the backup snapshot: gathers save files per game, records their digests, and
     * assembles the snapshot with its removed entries and revision.
     */
    internal fun snapshotForBackup(
        gameScope: String? = null,
        recoveryScope: SaveManagementModel.RecoveryScope? = null,
        affectedGames: Set<String> = emptySet(),
    ): SaveManagementModel.Snapshot {
        // Dropping identity targets makes readSnapshotEntry reassess identities against freshly
        // built targets, for every game or just the scoped one.
        if (gameScope == null) identityTargets.clear() else identityTargets.remove(gameScope)
        // The catalogue is rebuilt on every snapshot, so library changes show up without a full
        // refresh.
        catalogue = dataCatalogue()
        val entries = mutableListOf<SaveManagementModel.Entry>()
        // digests maps every recorded path to its digest, and groups splits the same records by
        // scope key so that each key gets its own revision.
        val digests = linkedMapOf<String, String>()
        val groups = linkedMapOf<String, MutableMap<String, String>>()
        // Revision group that remembered files are recorded under.
        var owner = ""
        // Files the digest under whatever owner is current, so each remember call must come after
        // owner is set.
        fun record(path: String, digest: String) {
            digests[path] = digest
            groups.getOrPut(owner) { linkedMapOf() }[path] = digest
        }
        fun remember(file: File) {
            if (file.isFile) record(relative(file), streamHash(file))
        }
        fun included(kind: SaveManagementModel.Kind) = includedInSnapshot(recoveryScope, kind)
        // Limits the scan to the scoped game and, when given, to the affected games.
        catalogue.filter { item ->
            (gameScope == null || item.id == gameScope) &&
                (affectedGames.isEmpty() || item.id in affectedGames)
        }.forEach { item ->
            val directory = directory(item.id)
            // A game without a session directory contributes no entries, but still gets revisions
            // below.
            if (!directory.isDirectory) return@forEach
            fun read(
                source: File,
                kind: SaveManagementModel.Kind,
                slot: Int = 0,
                base: String? = null,
                manifest: File? = null,
            ): SaveManagementModel.Entry {
                // Sets owner to this game and kind, so companion files remembered after this read
                // are grouped with the entry.
                owner = SaveManagementModel.RecoveryScope(item.id, kind).key
                // readSnapshotEntry records the manifest and the data, and files them under owner.
                val slotMtimes = linkedMapOf<String, Map<String, String>>()
                // readSnapshotEntry writes digests directly and groups its records by its own slot
                // key in slotMtimes, which are merged into groups afterwards.
                return readSnapshotEntry(Ref.ObjectRef<String>(), item, this, directory, digests, slotMtimes, source, kind, slot, base.orEmpty(), manifest)
                    .also { slotMtimes.forEach { (key, files) -> groups.getOrPut(key) { linkedMapOf() }.putAll(files) } }
            }
            // The live save is read only when the SAV family is included and "game.sav" exists,
            // with "game.sav.json" as its manifest.
            directory.resolve("game.sav").takeIf {
                included(SaveManagementModel.Kind.SAV) && it.isFile
            }?.also {
                entries += read(it, SaveManagementModel.Kind.SAV, manifest = directory.resolve("game.sav.json"))
            }
            // Auto states are top-level "<base>.auto.state" files with manifests in
            // "state-manifests/<base>.auto.json".
            directory.listFiles().orEmpty()
                .filter { included(SaveManagementModel.Kind.AUTO) && it.isFile && it.name.endsWith(".auto.state") }
                .forEach { state ->
                    val base = state.name.removeSuffix(".auto.state")
                    entries += read(
                        state,
                        SaveManagementModel.Kind.AUTO,
                        base = base,
                        manifest = directory.resolve("state-manifests/$base.auto.json"),
                    )
                }
            // A manual slot name such as "c.slot2.state" gives base "c" and slot 2; slot 0 or a
            // number that does not fit an Int is skipped.
            directory.resolve("slots").listFiles().orEmpty()
                .filter { included(SaveManagementModel.Kind.MANUAL) && it.isFile && it.name.matches(Regex(".+\\.slot[0-9]+\\.state")) }
                .forEach { state ->
                    val match = Regex("(.+)\\.slot([0-9]+)\\.state").matchEntire(state.name)!!
                    val base = match.groupValues[1]
                    val identifier = match.groupValues[2].toIntOrNull()?.takeIf { number -> number > 0 } ?: return@forEach
                    entries += read(
                        state,
                        SaveManagementModel.Kind.MANUAL,
                        identifier,
                        base,
                        directory.resolve("state-manifests/$base.slot$identifier.json"),
                    )
                    // The preview and timestamp are recorded under the manual key that read() just
                    // set, so changing either changes that revision.
                    listOf(
                        directory.resolve("slots/$base.slot$identifier.png"),
                        directory.resolve("slots/$base.slot$identifier.timestamp"),
                    ).forEach { companion ->
                        remember(companion)
                    }
                }
            // A copy must be named "<n>.sav" with n > 0, so "3.sav" becomes copy 3 while "0.sav"
            // or "a.sav" are skipped.
            directory.resolve("managed-copies").listFiles().orEmpty()
                .filter { included(SaveManagementModel.Kind.SAV_COPY) && it.isFile && it.extension == "sav" }
                .forEach { copy ->
                    val version = copy.nameWithoutExtension.toIntOrNull()?.takeIf { number -> number > 0 } ?: return@forEach
                    entries += read(copy, SaveManagementModel.Kind.SAV_COPY, version)
                }
        }
        val removed = mutableListOf<SaveManagementModel.Removed>()
        val archives = root.resolve("save-management/recovery")
        // A scoped recovery snapshot needs the owner index that an earlier full snapshot built.
        check(recoveryScope == null || recoveryIndexReady)
        // Only an unscoped, unfiltered snapshot sees every archive, so only it rebuilds the owner
        // index.
        if (recoveryScope == null && gameScope == null && affectedGames.isEmpty()) {
            recoveryOwners.clear()
            recoveryIndexReady = true
        }
        (recoveryScope?.let { wanted ->
            recoveryOwners.filterValues { it.key == wanted.key }.keys.map { archives.resolve(it) }
        } ?: archives.listFiles()?.toList().orEmpty()).filter(File::isDirectory).forEach { archive ->
            val manifest = archive.resolve("entry.properties")
            val data = archive.resolve("data")
            // An archive must hold both its metadata and its data to be considered.
            if (!manifest.isFile || !data.isFile) return@forEach
            // Any exception drops this archive from removed, although files remembered before the
            // failure stay in digests.
            runCatching {
                val properties = SaveManagementJournal.properties(readLimited(file(relative(manifest)), 1_048_576))
                val game = properties.getProperty("game")
                if ((gameScope != null && game != gameScope) ||
                    (affectedGames.isNotEmpty() && game !in affectedGames)
                ) return@forEach
                // Unreadable entry metadata in an unscoped snapshot records the archive's files
                // under the archive name, so they get their own revision key below.
                val entry = runCatching { SaveManagementArchive.entry(properties) }.getOrElse {
                    if (recoveryScope == null) {
                        owner = archive.name
                        remember(manifest)
                        remember(data)
                        remember(archive.resolve("preview.png"))
                    }
                    return@forEach
                }
                if (recoveryScope == null) {
                    // Indexed only in unscoped snapshots, which are the ones that see every
                    // archive.
                    recoveryOwners[archive.name] = SaveManagementModel.RecoveryScope(entry.game, entry.kind)
                }
                // SAV_COPY archives count toward the SAV family, following includedInSnapshot.
                if (included(entry.kind)) {
                    owner = SaveManagementModel.RecoveryScope(entry.game, entry.kind).key
                    remember(manifest)
                    remember(data)
                    remember(archive.resolve("preview.png"))
                    // The archive directory name becomes the id and the data file the path. App
                    // entries keep their recorded identity, while other entries are identified
                    // from at most 131088 bytes of the archived data.
                    val normalized = entry.copy(
                        id = archive.name,
                        path = relative(data),
                        // App saves keep their recorded identity; others are identified from the archived data.
                        contentIdentity = if (entry.app) entry.content
                            else SaveContentIdentity.of(readLimited(file(relative(data)), 131_088)),
                    )
                    // The archived data must still have the recorded size and content hash,
                    // otherwise the archive is dropped.
                    require(normalized.size == data.length() && normalized.content == streamHash(file(relative(data))))
                    removed += SaveManagementModel.Removed(
                        entry = normalized,
                        reason = properties.getProperty("reason", "被替换"),
                        at = properties.getProperty("removedAt").toLong(),
                    )
                }
            }
        }
        // Uses the same filter as the scan above, so revisions cover the same games that were
        // scanned.
        val affectedCatalog = catalogue.filter { item ->
            (gameScope == null || item.id == gameScope) &&
                (affectedGames.isEmpty() || item.id in affectedGames)
        }
        // Each SAV, MANUAL and AUTO key is digested as "id:sha256:title" followed by its sorted
        // "path:digest" lines. A game with no files still gets a revision from the base string
        // alone, so a title change alters it.
        val revisions = linkedMapOf<String, String>()
        affectedCatalog.forEach { item ->
            listOf(
                SaveManagementModel.Kind.SAV,
                SaveManagementModel.Kind.MANUAL,
                SaveManagementModel.Kind.AUTO,
            ).filter { kind -> included(kind) }.forEach { kind ->
                val key = SaveManagementModel.RecoveryScope(item.id, kind).key
                val base = buildString {
                    append(item.id).append(':').append(item.sha256).append(':').append(item.displayTitle)
                }
                revisions[key] = SaveManagementJournal.digest(
                    (base + groups[key].orEmpty().toSortedMap()
                        .entries.joinToString("\n") { "${it.key}:${it.value}" })
                        .toByteArray(Charsets.UTF_8),
                )
            }
        }
        // Groups not covered above, such as archives with unreadable metadata, are digested with
        // their key as the prefix.
        groups.filterKeys { it !in revisions }.forEach { (key, files) ->
            revisions[key] = SaveManagementJournal.digest(
                (key + files.toSortedMap()
                    .entries.joinToString("\n") { "${it.key}:${it.value}" })
                    .toByteArray(Charsets.UTF_8),
            )
        }
        // The catalogue order and each game's id, hash and title determine this digest, so
        // renaming a game changes it even when no save changed.
        val structure = affectedCatalog.joinToString("\n") {
            it.id + ":" + it.sha256 + ":" + it.displayTitle
        }
        // A recovery scope uses only its own key; affected games combine the keys of those games;
        // otherwise every key is combined.
        val revision = when {
            recoveryScope != null -> revisions[recoveryScope.key].orEmpty()
            affectedGames.isNotEmpty() -> SaveManagementModel.combinedRevision(
                revisions.filterKeys { key -> key in SaveManagementModel.gameScopeKeys(affectedGames) },
            )
            else -> SaveManagementModel.combinedRevision(revisions)
        }
        return SaveManagementModel.Snapshot(entries, removed, revision, revisions, recoveryScope, digests, SaveManagementJournal.digest(structure.toByteArray(Charsets.UTF_8)), affectedGames)
    }

    // Records a file only when the path exists without following links. If hashing fails, for
    // example because file() rejects a symlink, an empty digest is recorded, so the path still
    // affects the revision.
    private fun rememberSnapshot(
        repository: SaveManagementRepository,
        files: LinkedHashMap<String, String>,
        slotMtimes: LinkedHashMap<String, Map<String, String>>,
        slotKey: Ref.ObjectRef<String>,
        file: File
    ) = if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
        recordSnapshot(files, slotMtimes, slotKey, repository.relative(file), runCatching { repository.streamHash(repository.file(repository.relative(file))) }.getOrNull().orEmpty())
    } else Unit

    // Files the digest under the current scope key, as snapshotForBackup's record does.
    private fun recordSnapshot(
        files: LinkedHashMap<String, String>,
        slotMtimes: LinkedHashMap<String, Map<String, String>>,
        slotKey: Ref.ObjectRef<String>,
        path: String,
        digest: String
    ) {
        // The same record goes into the overall digest map and into the group of the current slot
        // key.
        files[path] = digest
        // The record is added to the group of the current slot key, keeping earlier records of
        // that key.
        slotMtimes[slotKey.element] = slotMtimes[slotKey.element].orEmpty() + (path to digest)
    }

    // A null scope includes every kind. Otherwise SAV_COPY is treated as SAV, so a SAV-family
    // scope includes live saves and copies, and other kinds must match the scope family exactly.
    private fun includedInSnapshot(
        requested: SaveManagementModel.RecoveryScope?,
        kind: SaveManagementModel.Kind
    ): Boolean = requested == null || requested.family == if (kind == SaveManagementModel.Kind.SAV_COPY) SaveManagementModel.Kind.SAV else kind

    // Reads one save or state file into an Entry, recording its digest and the digests of its
    // manifest and sidecar under this game and kind. Checks that fail do not throw; they leave an
    // integrity message on the entry. Here file is the game directory, stateFile the data file and
    // mode the core base name.
    private fun readSnapshotEntry(
        slotKey: Ref.ObjectRef<String>,
        entry: GameEntry,
        repository: SaveManagementRepository,
        file: File,
        files: LinkedHashMap<String, String>,
        slotMtimes: LinkedHashMap<String, Map<String, String>>,
        stateFile: File,
        kind: SaveManagementModel.Kind,
        slot: Int = 0,
        mode: String = "",
        manifestFile: File? = null
    ): SaveManagementModel.Entry {
        // The slot key is set first so the manifest and data recorded below are grouped under this
        // entry's scope.
        slotKey.element = SaveManagementModel.RecoveryScope(entry.id, kind).key
        manifestFile?.let { rememberSnapshot(repository, files, slotMtimes, slotKey, it) }
        val bytes = runCatching {
            // Saves are capped at 131088 bytes (128 × 1024 + 16) and states at 64 MiB.
            val max = if (kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY)) 128 * 1024 + 16 else 64 * 1024 * 1024
            repository.readLimited(repository.file(repository.relative(stateFile)), max)
        }.getOrElse {
            rememberSnapshot(repository, files, slotMtimes, slotKey, stateFile)
            val originalCopyFailed = kind == SaveManagementModel.Kind.SAV
            if (originalCopyFailed) repository.blockedGames += entry.id
            return SaveManagementModel.Entry(repository.relative(stateFile), entry.id, kind, slot, 0L, "", "", UiStrings.get(repository.context, R.string.save_integrity_failed), repository.relative(stateFile), mode, null, entry.sha256, entry.displayTitle, stateFile.length())
        }
        val digest = SaveManagementJournal.digest(bytes)
        recordSnapshot(files, slotMtimes, slotKey, repository.relative(stateFile), digest)

        var timeProperties: Properties? = null
        var nameTime: Long? = null
        // An empty file is flagged at once; later checks may replace the message.
        var integrityMessage = if (bytes.isEmpty()) "存档损坏，请保留备份" else ""
        val requiresSidecar = kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY)
        var entryDisplayName = ""
        var entryMode = ""
        var manifest: SaveAssetRef? = null
        var saveRamTime: Long? = null
        var displaySource = ""
        var writtenAt = 0L
        // Saves and copies must parse as a GBA image. The live save's manifest must also name this
        // game and match its size and checksum before its writtenAt is used as the save RAM time.
        if (requiresSidecar) {
            if (GbaSaveImage.parse(bytes) == null) {
                integrityMessage = "存档损坏或格式无法识别"
            }
            // A missing manifest leaves saveRamTime null and adds no issue; only a manifest that
            // exists but does not match is flagged.
            if (kind == SaveManagementModel.Kind.SAV && manifestFile != null && manifestFile.isFile) {
                val recorded = runCatching {
                    val record = SaveRamManifestPolicy.decode(repository.readLimited(repository.file(repository.relative(manifestFile)), 1024 * 1024))
                    require(
                        record.gameId == entry.id &&
                            record.byteSize == bytes.size &&
                            record.checksumSha256.equals(digest, true)
                    )
                    record.writtenAt
                }
                if (recorded.isSuccess) {
                    writtenAt = recorded.getOrThrow()
                    saveRamTime = writtenAt
                } else {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                }
            }
        } else if (manifestFile != null && manifestFile.isFile) {
            val loaded = runCatching {
                val raw = repository.readLimited(repository.file(repository.relative(manifestFile)), 1024 * 1024)
                repository.parseState(raw) to JSONObject(String(raw, Charsets.UTF_8))
            }
            val parsed = loaded.getOrNull()
            if (parsed != null) {
                val (stateManifest, json) = parsed
                manifest = stateManifest
                entryMode = json.optString("managementSource", "")
                entryDisplayName = SaveManagementArchive.cleanDisplayName(json.optString("displayName", ""))
                displaySource = SaveTimeMetadata.cleanSource(json.optString("displaySource", ""))
                // A manifest with displayTimeOrigin becomes time properties, with the manifest's
                // createdAt as the time and this digest as the content it applies to.
                timeProperties = if (json.has("displayTimeOrigin")) {
                    Properties().apply {
                        setProperty("displayTimeOrigin", json.optString("displayTimeOrigin"))
                        setProperty("displayTime", stateManifest.createdAt.toString())
                        setProperty("displayTimeContent", digest)
                    }
                } else null
                // The manifest must match game, size, checksum and kind, and its slot must equal
                // the entry slot for manual states or be null for auto states. A manual slot 2
                // with manifest slot 2 passes; an auto state whose manifest has slot 1 is flagged.
                val manifestName = if (kind == SaveManagementModel.Kind.AUTO) SaveAssetKind.AUTO_STATE else SaveAssetKind.MANUAL_STATE
                val manifestMode = if (kind == SaveManagementModel.Kind.MANUAL) slot else null
                if (stateManifest.gameId == entry.id &&
                    stateManifest.byteSize == bytes.size &&
                    stateManifest.checksumSha256.equals(digest, true) &&
                    stateManifest.kind == manifestName
                ) {
                    if (stateManifest.slot != manifestMode) {
                        integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                    }
                } else {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                }
            }
            // A manifest that cannot be read or parsed gets the invalid-manifest message, which
            // replaces any earlier one.
            if (loaded.isFailure) {
                integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
            }
        }

        var sidecarBinding = ""
        var identitySidecarPending = false
        // A copy's sidecar "<n>.properties" is recorded only when it exists, and it supplies the
        // time, source, name and origin binding.
        if (kind == SaveManagementModel.Kind.SAV_COPY) {
            // A copied save keeps its metadata in "<slot>.properties" beside the copy.
            val sidecarFile = File(stateFile.parentFile, "$slot.properties").takeIf { it.isFile }
            if (sidecarFile != null) {
                rememberSnapshot(repository, files, slotMtimes, slotKey, sidecarFile)
                val loaded = runCatching {
                    SaveManagementJournal.properties(repository.readLimited(repository.file(repository.relative(sidecarFile)), 1024 * 1024))
                }
                val sidecar = loaded.getOrNull()
                if (sidecar != null) {
                    timeProperties = sidecar
                    displaySource = SaveTimeMetadata.cleanSource(sidecar.getProperty("displaySource", ""))
                    sidecar.getProperty("time")?.toLongOrNull()?.let { writtenAt = it }
                    entryMode = sidecar.getProperty("source", "")
                    entryDisplayName = SaveManagementArchive.cleanDisplayName(sidecar.getProperty("displayName", ""))
                    nameTime = sidecar.getProperty("nameTime")?.toLongOrNull()?.takeIf { it >= 0L }
                    SaveImportProtection.pending(sidecar)
                    sidecarBinding = sidecar.getProperty("originContent", "")
                    sidecar.getProperty("trialAllowed") == "true"
                    identitySidecarPending = sidecar.containsKey("identityPending")
                }
                if (loaded.isFailure) {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
                }
            }
        }
        // The live sidecar "game.sav.properties" in the game directory is offered for recording
        // even when missing; rememberSnapshot skips it unless it exists.
        if (kind == SaveManagementModel.Kind.SAV) {
            val sidecarFile = File(file, "game.sav.properties")
            rememberSnapshot(repository, files, slotMtimes, slotKey, sidecarFile)
            if (sidecarFile.isFile) {
                val loaded = runCatching {
                    SaveManagementJournal.properties(repository.readLimited(repository.file(repository.relative(sidecarFile)), 1024 * 1024))
                }
                val sidecar = loaded.getOrNull()
                if (sidecar != null) {
                    timeProperties = sidecar
                    displaySource = SaveTimeMetadata.cleanSource(sidecar.getProperty("displaySource", ""))
                    entryDisplayName = SaveManagementArchive.cleanDisplayName(sidecar.getProperty("displayName", ""))
                    nameTime = sidecar.getProperty("nameTime")?.toLongOrNull()?.takeIf { it >= 0L }
                    SaveImportProtection.pending(sidecar)
                    sidecarBinding = sidecar.getProperty("originContent", "")
                    sidecar.getProperty("trialAllowed") == "true"
                    identitySidecarPending = sidecar.containsKey("identityPending")
                }
                if (loaded.isFailure) {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
                }
            }
        }
        // An identity mismatch or damage message replaces any earlier integrity message.
        if (requiresSidecar) {
            val identity = repository.identity(entry, bytes)
            val identityMessage = repository.identityProblem(identity).takeIf { it.isNotEmpty() }
            if (identityMessage != null) integrityMessage = identityMessage
            if (!identitySidecarPending) identity.decision == GbaSaveIdentity.Decision.MATCH
        }
        // A state manifest's createdAt wins. Otherwise a manual state reads up to 64 bytes of
        // "slots/<mode>.slot<n>.timestamp" as a number, and an unreadable or non-numeric value
        // leaves the time unchanged.
        if (manifest != null) {
            writtenAt = manifest.createdAt
        } else if (kind == SaveManagementModel.Kind.MANUAL) {
            val timestamp = runCatching {
                String(repository.readLimited(repository.file(repository.relative(File(file, "slots/$mode.slot$slot.timestamp"))), 64), Charsets.UTF_8).toLongOrNull()
            }.getOrNull()
            if (timestamp != null) writtenAt = timestamp
        }
        // Saves resolve time from the manifest time and the sidecar; states with time properties
        // use writtenAt; other states use writtenAt directly.
        val resolvedTime = if (requiresSidecar) {
            SaveTimeMetadata.current(digest, saveRamTime, timeProperties)
        } else if (timeProperties != null) {
            SaveTimeMetadata.current(digest, writtenAt, timeProperties)
        } else {
            // Content origin is claimed only for a non-legacy manifest with no integrity issue and
            // a positive time; otherwise the origin is unknown.
            SaveTimeMetadata.Stamp(
                writtenAt.coerceAtLeast(0L),
                if (manifest != null && !manifest.legacy && integrityMessage.isEmpty() && writtenAt > 0L) {
                    SaveTimeMetadata.Origin.CONTENT
                } else SaveTimeMetadata.Origin.UNKNOWN
            )
        }
        // The relative path serves as both id and path, and the name time falls back to writtenAt
        // clamped at 0.
        return SaveManagementModel.Entry(
            repository.relative(stateFile),
            entry.id,
            kind,
            slot,
            resolvedTime.value,
            digest,
            entryMode,
            integrityMessage,
            repository.relative(stateFile),
            mode,
            manifest,
            entry.sha256,
            entry.displayTitle,
            bytes.size.toLong(),
            entryDisplayName,
            nameTime ?: writtenAt.coerceAtLeast(0L),
            false,
            sidecarBinding,
            false,
            contentIdentity = if (requiresSidecar) SaveContentIdentity.of(bytes) else digest,
            timeOrigin = resolvedTime.origin,
            originLocation = displaySource
        )
    }

    // Returns the first matching refusal, or null. A missing game and the safety and space checks
    // apply only to writes, while a running session blocks reads too.
    override fun guard(game: String, writing: Boolean): String? = when {
        writing && !gameAvailable(game) -> "本机没有这款游戏，请先添加游戏"
        SaveManagementSessionGate.busy(game) -> "这款游戏仍在运行，请先结束游戏再管理存档"
        // Rechecks the transaction areas and the recovery fence directly, so a freeze that
        // appeared since the last refresh is still honoured.
        writing && (globalWritesBlocked || game in blockedGames ||
            pending(File(root, ".save-management-transactions")) ||
            pending(File(directory(game), ".transactions")) ||
            SaveRecoveryFence.present(directory(game))) -> UiStrings.get(
            context, R.string.save_safety_frozen
        )
        // At least 1 MiB must stay free before writing.
        writing && root.usableSpace < 1L shl 20 -> "空间不足，请清理设备空间后重试"
        else -> null
    }

    // Content identity that is already the same means yes. Otherwise, for two issue-free live
    // saves of the same game, it tests whether writing the backup payload with the live clock kept
    // would leave the live identity unchanged. The result is cached per pair, and read failures
    // count as different.
    override fun sameRestoration(source: Entry, current: Entry): Boolean {
        if (SaveContentIdentity.same(source, current)) return true
        // A SAV backup restores the live save when writing it, with the live clock kept, changes nothing.
        return source.kind == Kind.SAV && current.kind == Kind.SAV &&
            source.game == current.game &&
            source.issue.isEmpty() && current.issue.isEmpty() &&
            restorationChecks.getOrPut(source to current) {
                runCatching {
                    val livePayload = read(current).bytes
                    val backupPayload = read(source).bytes
                    val restored = SaveContentIdentity.of(
                        GbaSaveImage.retainClock(livePayload, backupPayload)
                    )
                    restored == SaveContentIdentity.of(livePayload)
                }.getOrDefault(false)
            }
    }

    // Only app-made manual states have previews. "slots/c.slot2.state" maps to "c.slot2.png", a
    // staged "0.data" maps to "0.png", and anything else, such as a recovery "data" file, maps to
    // "preview.png" in the same directory.
    private fun previewFile(entry: Entry): File? = if (entry.app && entry.kind == Kind.MANUAL) {
        val slotData = file(entry.path)
        val preview = if (slotData.parentFile?.name == "slots") {
            "${slotData.name.removeSuffix(".state")}.png"
        } else if (slotData.extension == "data") {
            "${slotData.nameWithoutExtension}.png"
        } else "preview.png"
        // Resolves through file(), so confinement applies, and returns null when no preview file
        // exists.
        file("${entry.path.substringBeforeLast('/')}/$preview")
            .takeIf { it.isFile }
    } else null

    // The preview may be up to 64 MiB on this path.
    fun read(entry: Entry): SaveManagementArchive.Record {
        return read(entry, 64 shl 20)
    }

    // Reads at most entry.size bytes and fails with the source-changed message unless the size and
    // digest equal the entry's.
    private fun read(entry: Entry, previewLimit: Int): SaveManagementArchive.Record {
        require(
            entry.size in 0L..(64L shl 20)
        )
        val bytes = readLimited(file(entry.path), entry.size.toInt())
        if (bytes.size.toLong() != entry.size ||
            SaveManagementJournal.digest(bytes) != entry.content
        ) {
            throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
        }
        val manualPreview = previewFile(entry)?.let { readLimited(it, previewLimit) }
        return SaveManagementArchive.Record(entry, bytes, manualPreview)
    }

    // Lists an entry's destination files; applyCheckedLocked writes index 0 as the data and later
    // indices as the manifest, sidecar, timestamp and preview. For game "g", core "c" and manual
    // slot 2, the data path is "sessions/g/slots/c.slot2.state".
    private fun paths(e: Entry) = buildList {
        val g = "sessions/${e.game.safe()}"
        val core = e.coreId.safe()
        when (e.kind) {
            Kind.SAV -> addAll(listOf(
                "$g/game.sav", "$g/game.sav.json", "$g/game.sav.properties"
            ))
            Kind.SAV_COPY -> addAll(listOf(
                "$g/managed-copies/${e.number}.sav",
                "$g/managed-copies/${e.number}.properties"
            ))
            Kind.AUTO -> addAll(listOf(
                "$g/$core.auto.state", "$g/state-manifests/$core.auto.json"
            ))
            Kind.MANUAL -> addAll(listOf(
                "$g/slots/$core.slot${e.number}.state",
                "$g/state-manifests/$core.slot${e.number}.json",
                "$g/slots/$core.slot${e.number}.timestamp",
                "$g/slots/$core.slot${e.number}.png"
            ))
        }
    }

    // Reserves memory for every entry an apply touches; returns the preview size per entry path.
    private fun preflightApply(changes: List<Change>): Map<String, Int> {
        // Uses the limit given to the constructor, or the current memory limit when none was
        // given.
        val budget = SaveManagementApplyMemory.Budget(
            applyMemoryLimit ?: SaveManagementApplyMemory.currentLimit()
        )
        val previewSizes = LinkedHashMap<String, Int>()
        for (change in changes) {
            for (entry in listOfNotNull(change.previous, change.target)) {
                require(entry.size in 0L..(64L shl 20))
                // The file on disk must already have the entry's size; otherwise the apply stops
                // before any data is read.
                if (file(entry.path).length() != entry.size) {
                    throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
                }
                budget.add(entry.size)
                // A missing preview has length 0 and reserves nothing, and the recorded size later
                // becomes the preview read limit.
                val previewLength = previewFile(entry)?.length() ?: 0L
                require(previewLength in 0L..(64L shl 20)) {
                    SaveManagementTransferLimits.exceeded()
                }
                budget.add(previewLength)
                previewSizes[entry.path] = previewLength.toInt()
                var metadataLength = 0L
                // Estimates encoded metadata as 6 bytes per key or value character plus 3 per
                // property, then adds 4096. The pair "game" and "abc" gives (4 + 3) × 6 + 3 = 45
                // bytes.
                for (property in SaveManagementArchive.metadata(entry).entries) {
                    metadataLength += (property.key.toString().length.toLong() +
                        property.value.toString().length) * 6 + 3
                }
                val metadataBytes = 4096L + metadataLength
                budget.add(metadataBytes)
                // Entries that protectOriginal will copy also reserve the original's size, taken
                // from the staged original when there is one, plus another metadata allowance.
                if (!entry.app && (entry.originContent.isNotEmpty() ||
                        entry.displayName.isNotEmpty() || entry.identityPending)
                ) {
                    budget.add(
                        (if (entry.originalPath.isEmpty()) entry.size
                        else file(entry.originalPath).length()) + metadataBytes
                    )
                }
                // Existing destination files are reserved as temporary memory; missing ones have
                // length 0.
                for (path in paths(entry)) {
                    budget.temporary(file(path).length())
                }
            }
            val consume = change.consume
            if (consume != null) {
                // A consumed recovery archive reserves its three files as temporary memory as
                // well.
                for (name in listOf("entry.properties", "data", "preview.png")) {
                    budget.temporary(file("save-management/recovery/$consume/$name").length())
                }
            }
        }
        return previewSizes
    }

    // For a non-app entry that has an origin binding, a display name or a pending identity, it
    // keeps a copy of the original bytes and their name metadata, keyed by content digest. It
    // stages writes only for missing files and requires existing payloads to hash to their key.
    // When the current bytes differ from the original, they are stored the same way. The returned
    // entry carries the origin digest, which is empty when nothing is protected.
    private fun protectOriginal(e: Entry, bytes: ByteArray, writes: MutableMap<String, ByteArray?>): Entry {
        val protected = !e.app && (e.originContent.isNotEmpty() ||
            e.displayName.isNotEmpty() || e.identityPending)
        val original = if (!protected) "" else e.originContent.ifBlank {
            SaveManagementJournal.digest(bytes)
        }
        val identified = e.copy(originContent = original)
        if (!protected) return identified
        val originalFiles = SaveImportProtection.originalFiles(directory(e.game), original)
        val payloadPath = relative(originalFiles.first)
        val metadataPath = relative(originalFiles.second)
        if (file(payloadPath).exists()) {
            if (streamHash(file(payloadPath)) != original) {
                throw IllegalStateException(UiStrings.get(context, R.string.save_import_original_blocked))
            }
        } else {
            // The original comes from the staged original file, up to 2 MiB, when one exists,
            // otherwise from the entry's own bytes; either way it must hash to the origin digest.
            val source = if (e.originalPath.isEmpty()) bytes else
                readLimited(file(e.originalPath), 2 shl 20)
            if (SaveManagementJournal.digest(source) != original) {
                throw IllegalStateException(UiStrings.get(context, R.string.save_import_original_blocked))
            }
            writes[payloadPath] = source
        }
        if (!file(metadataPath).exists()) {
            writes[metadataPath] = SaveManagementJournal.encode(
                SaveManagementArchive.nameMetadata(identified)
            )
        }
        val currentContent = SaveManagementJournal.digest(bytes)
        if (original != currentContent) {
            val current = SaveImportProtection.originalFiles(
                directory(e.game), currentContent
            )
            val currentPayload = relative(current.first)
            if (file(currentPayload).exists()) {
                if (streamHash(file(currentPayload)) != currentContent) {
                    throw IllegalStateException(
                        UiStrings.get(context, R.string.save_import_original_blocked)
                    )
                }
            } else writes[currentPayload] = bytes
            if (!file(relative(current.second)).exists()) {
                writes[relative(current.second)] = SaveManagementJournal.encode(
                    SaveManagementArchive.nameMetadata(
                        identified.copy(originContent = currentContent)
                    )
                )
            }
        }
        return identified
    }

    // Snapshots only the scope's game, limited to the scope's family.
    override fun recoverySnapshot(scope: RecoveryScope): Snapshot =
        snapshotForBackup(scope.game, scope)

    // Forgets cached restoration results involving entries of this scope before the model
    // refreshes it.
    fun refreshRecovery(scope: RecoveryScope) {
        restorationChecks.keys.removeAll { scope.includes(it.first) || scope.includes(it.second) }
        globalWritesBlocked = pending(File(root, ".save-management-transactions"))
        model.refreshRecovery(scope)
    }

    // Requires a scope revision and that every target and previous entry belongs to the scope,
    // then applies against that scope's revision.
    override fun restore(
        globalRevision: String,
        scope: RecoveryScope,
        scopeRevision: String?,
        changes: List<Change>
    ): Snapshot {
        scopeRevision ?: throw IllegalStateException(
            UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again)
        )
        changes.forEach { change ->
            listOfNotNull(change.target, change.previous).forEach { entry ->
                check(scope.includes(entry))
            }
        }
        return applyChecked(scopeRevision, changes, scope)
    }

    // Unscoped apply, checked against the full snapshot revision.
    override fun apply(revision: String, changes: List<Change>): Snapshot =
        applyChecked(revision, changes, null)

    // A game-filtered snapshot whose revision combines only the keys of those games.
    override fun snapshotGames(games: Set<String>): Snapshot {
        require(games.isNotEmpty())
        return snapshotForBackup(null, affectedGames = games)
    }

    // Forgets cached restoration results involving any of these games before the model refreshes
    // them.
    fun refreshGames(games: Set<String>) {
        restorationChecks.keys.removeAll {
            games.contains(it.first.game) || games.contains(it.second.game)
        }
        model.refreshGames(games)
    }

    // Applies imported changes against only the revisions of the games they touch. The caller must
    // supply a revision for every scope key of those games; the combined subset is then compared
    // with a snapshot limited to the same games.
    override fun importChanges(
        revision: String,
        scopeRevisions: Map<String, String>,
        changes: List<Change>
    ): Snapshot {
        val affected = changes.flatMap {
            listOfNotNull(it.target?.game, it.previous?.game)
        }.toSet()
        require(affected.isNotEmpty())
        val affectedScopes = SaveManagementModel.gameScopeKeys(affected)
        if (!scopeRevisions.keys.containsAll(affectedScopes)) {
            throw IllegalStateException(
                UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again)
            )
        }
        val selectedRevisions = scopeRevisions.filterKeys { it in affectedScopes }
        return applyChecked(
            SaveManagementModel.combinedRevision(selectedRevisions),
            changes,
            null,
            affected
        )
    }

    // Holds the management gate for the scoped game, or for every game the changes touch, while
    // the checked apply runs; importGames is passed through as reads.
    private fun applyChecked(
        revision: String,
        changes: List<Change>,
        scope: RecoveryScope?,
        importGames: Set<String> = emptySet()
    ): Snapshot = SaveManagementSessionGate.management(
        scope?.let { listOf(it.game) } ?: changes.flatMap {
            listOfNotNull(it.target?.game, it.previous?.game)
        }
    ) { applyCheckedLocked(scope, changes, revision, importGames) }

    // Body of applyChecked: verifies that the archive still matches the expected revision,
    // stages the data, metadata and recovery copies for every change and commits them.
    private fun applyCheckedLocked(
        scope: SaveManagementModel.RecoveryScope?,
        changes: List<SaveManagementModel.Change>,
        revision: String,
        reads: Set<String>
    ): SaveManagementModel.Snapshot {
        // The games checked here are the scoped game, or every game named by a target or a
        // previous entry.
        val scopeGames = scope?.let { listOf(it.game) }
            ?: changes.flatMap { listOfNotNull(it.target?.game, it.previous?.game) }
        for (game in scopeGames.distinct()) {
            // Every game must pass guard before the journal or any file is touched.
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // Journal recovery runs before the snapshot, so the revision is computed after it.
        journal.recover()
        val snapshot = currentSnapshot(scope, this, reads)
        check(snapshot.revision == revision) {
            "\u672c\u673a\u5b58\u6863\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u91cd\u65b0\u6838\u5bf9"
        }
        // A scoped restore with no changes has nothing to write and returns the checked snapshot.
        if (scope != null && changes.isEmpty()) return snapshot
        val expected = linkedMapOf<String, String>()
        // In a scoped restore, each target must be a removed entry of this scope with the same
        // content, removed within the last thirty days.
        if (scope != null) {
            for (target in changes.mapNotNull { it.target }) {
                val removed = snapshot.removed.firstOrNull { it.entry.path == target.path }
                if (removed != null && scope.includes(removed.entry)) {
                    // Removed entries stay recoverable for 30 days.
                    if (clock() - removed.at in 0L until 2_592_000_000L &&
                        removed.entry.content == target.content
                    ) continue
                }
                error(UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again))
            }
        }
        // Guards again for every touched game, since scoped restores checked only the scope's game
        // above.
        val affected = changes.flatMap { listOfNotNull(it.target?.game, it.previous?.game) }.distinct()
        for (game in affected) {
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // Fails early when the apply would not fit the memory budget, and yields the preview read
        // limits used below.
        val limits = preflightApply(changes)
        val writes = linkedMapOf<String, ByteArray?>()
        val owners = linkedMapOf<String, SaveManagementModel.RecoveryScope>()
        for (change in changes) {
            val restored = change.target
            // A target that carries removedAt is put back into the recovery area rather than into
            // a live slot.
            if (restored != null && restored.removedAt != null) {
                val removedAt = checkNotNull(restored.removedAt)
                check(clock() - removedAt in 0L until 2_592_000_000L)
                // The same removed copy is still in the recovery area, nothing to re-archive.
                if (snapshot.removed.any {
                        it.entry.game == restored.game &&
                            it.entry.content == restored.content &&
                            it.at == removedAt
                    }
                ) continue
                val record = read(restored)
                val recoveryPath = "save-management/recovery/" + UUID.randomUUID()
                // protectOriginal may add original-copy writes, and removedAt is cleared in the
                // stored entry because the time is kept as its own property.
                val properties = SaveManagementArchive.metadata(
                    protectOriginal(restored, record.bytes, writes).copy(removedAt = null)
                )
                properties.setProperty("reason", restored.removedReason)
                properties.setProperty("removedAt", removedAt.toString())
                writes["$recoveryPath/entry.properties"] = SaveManagementJournal.encode(properties)
                writes["$recoveryPath/data"] = record.bytes
                record.preview?.let { writes["$recoveryPath/preview.png"] = it }
            } else {
                val previous = change.previous
                if (previous != null) {
                    if (!change.archivePrevious) {
                        // Dropping a previous entry without archiving is only allowed when a
                        // SAV copy is promoted to the live SAV with the same content.
                        check(
                            change.target == null &&
                                previous.kind == SaveManagementModel.Kind.SAV_COPY &&
                                changes.any { other ->
                                    val promoted = other.target
                                    promoted != null &&
                                        promoted.kind == SaveManagementModel.Kind.SAV &&
                                        promoted.game == previous.game &&
                                        promoted.content == previous.content
                                }
                        ) { UiResourceText.get(R.string.save_invalid_promotion, UiLanguage.CHINESE) }
                    }
                    // The previous entry is archived when the user deletes it or when
                    // SaveRecoveryPolicy says no other copy keeps it recoverable.
                    if (change.archivePrevious && (change.userDeletion ||
                            SaveRecoveryPolicy.needsCopy(
                                previous,
                                snapshot.entries,
                                changes,
                                snapshot.removed,
                                clock()
                            ))
                    ) {
                        // The preview is read with the limit measured during preflight.
                        val record = read(previous, limits.getValue(previous.path))
                        val id = UUID.randomUUID().toString()
                        val recoveryPath = "save-management/recovery/$id"
                        // New owners join recoveryOwners only after the commit, so scoped
                        // snapshots can find the new archives afterwards.
                        owners[id] = SaveManagementModel.RecoveryScope(previous.game, previous.kind)
                        val properties = SaveManagementArchive.metadata(previous)
                        properties.setProperty(
                            "reason",
                            if (change.userDeletion) "\u5df2\u5220\u9664" else "\u88ab\u66ff\u6362"
                        )
                        properties.setProperty("removedAt", clock().toString())
                        if (!change.userDeletion)
                            properties.setProperty(
                                "source",
                                UiStrings.get(context, R.string.save_recovery_before_replace)
                            )
                        writes["$recoveryPath/entry.properties"] = SaveManagementJournal.encode(properties)
                        writes["$recoveryPath/data"] = record.bytes
                        record.preview?.let { writes["$recoveryPath/preview.png"] = it }
                    }
                    // Every destination file of the previous entry is deleted; target writes below
                    // may overwrite some of these keys.
                    for (path in paths(previous)) writes[path] = null
                }
                val target = change.target
                if (target != null) {
                    check(target.issue.isEmpty()) {
                        "\u5b58\u6863\u5b58\u5728\u6821\u9a8c\u95ee\u9898\uff0c\u4e0d\u80fd\u6539\u5199\u672c\u673a"
                    }
                    val record = read(target, limits.getValue(target.path))
                    val targetPaths = paths(target)
                    // For imports, the digests of the target and its preview are kept in expected
                    // for the commit check.
                    if (reads.isNotEmpty()) {
                        expected[target.path] = SaveManagementJournal.digest(record.bytes)
                        val preview = previewFile(target)
                        if (record.preview != null && preview == null)
                            error(UiStrings.get(context, R.string.save_source_changed))
                        if (preview != null) {
                            expected[target.path.substringBeforeLast('/') + "/" + preview.name] =
                                record.preview?.let { SaveManagementJournal.digest(it) } ?: ""
                        }
                    }
                    // A non-app target is reassessed against a freshly built identity target, and
                    // any mismatch or damage stops the apply.
                    val game = catalogue.firstOrNull { it.id == target.game }
                    if (!target.app && game != null &&
                        identityProblem(identity(game, record.bytes, true)).isNotEmpty()
                    ) error(UiStrings.get(context, R.string.save_identity_mismatch))
                    // A staged original must still hash to the origin digest, and the data must be
                    // its decoded form, unless it is a prepared import already recorded in
                    // importedProgress.
                    if (!target.app && target.originalPath.isNotEmpty()) {
                        val original = readLimited(file(target.originalPath), 2097152)
                        if (scope != null || reads.isNotEmpty())
                            expected[target.originalPath] = SaveManagementJournal.digest(original)
                        if (SaveManagementJournal.digest(original) != target.originContent)
                            error(UiStrings.get(context, R.string.save_import_original_blocked))
                        val imported = importedProgress[target.originalPath] ==
                            (target.originContent to target.content)
                        val decoded = if (imported) null else decodeMigration(original)
                        val source = decoded?.let { GbaSaveImage.parse(it.bytes) }
                        val live = GbaSaveImage.parse(record.bytes)
                        // Also accepted: the original decodes to a save without a clock, the data
                        // has a clock, and both RAM images are equal, which is the form
                        // retainClock gives when it adds the clock.
                        val keepsRealtimeClock = source != null && live != null && live.rtc != null &&
                            source.rtc == null &&
                            source.ram.contentEquals(live.ram)
                        if (!imported &&
                            decoded?.bytes?.contentEquals(record.bytes) != true &&
                            !keepsRealtimeClock
                        ) error(UiStrings.get(context, R.string.save_import_original_blocked))
                        // A code mismatch counts when both codes are present; a title mismatch
                        // counts only when the decoded code is blank and both titles are present.
                        if (decoded != null && decoded.container && game != null) {
                            val expectedIdentity = GbaSaveIdentity.target(context, game)
                            if (decoded.code.isNotBlank() && expectedIdentity.code.isNotBlank() &&
                                decoded.code != expectedIdentity.code ||
                                decoded.code.isBlank() && decoded.title.isNotBlank() &&
                                expectedIdentity.title.isNotBlank() &&
                                decoded.title != expectedIdentity.title
                            ) error(UiStrings.get(context, R.string.save_identity_mismatch))
                        }
                    }
                    val stored = protectOriginal(target, record.bytes, writes)
                    // The previous live save donates its clock only when it is a clean live save.
                    val previousBytes = if (target.kind == SaveManagementModel.Kind.SAV) {
                        change.previous
                            ?.takeIf { it.kind == SaveManagementModel.Kind.SAV && it.issue.isEmpty() }
                            ?.let { read(it, limits.getValue(it.path)) }
                            ?.bytes
                    } else null
                    val data = if (target.kind == SaveManagementModel.Kind.SAV)
                        GbaSaveImage.retainClock(previousBytes, record.bytes)
                    else record.bytes
                    // A change with no previous entry must not overwrite any existing destination
                    // file.
                    if (change.previous == null) {
                        check(targetPaths.none { file(it).exists() }) {
                            "\u8fd9\u4e2a\u4f4d\u7f6e\u5df2\u6709\u5b58\u6863\u6216\u6b8b\u7559\u8bb0\u5f55\uff0c\u672a\u8986\u76d6\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9"
                        }
                    }
                    writes[targetPaths[0]] = data
                    if (target.app) {
                        // Targets read from session directories or the recovery area are transient
                        // and skip the core check unless they come from a removed entry.
                        val transient = target.path.startsWith("sessions/") ||
                            target.path.startsWith("save-management/recovery/")
                        val state = target.state ?: SaveAssetRef(
                            UUID.randomUUID().toString(),
                            if (target.kind == SaveManagementModel.Kind.AUTO) SaveAssetKind.AUTO_STATE
                            else SaveAssetKind.MANUAL_STATE,
                            target.game,
                            null,
                            target.time,
                            record.bytes.size,
                            target.content,
                            slot = target.number.takeIf { target.kind == SaveManagementModel.Kind.MANUAL },
                            legacy = true
                        )
                        // Transient states only need a compatible core when they come back from recovery.
                        if (!transient || snapshot.removed.any { it.entry.path == target.path }) {
                            val coreBuild = state.coreBuild
                            val installed = coreBuild?.let {
                                CoreRepository(context).buildIdentity(it.coreId)
                            }
                            check(
                                !state.legacy && coreBuild != null && installed != null &&
                                    installed.installed && installed.isStateCompatibleWith(coreBuild)
                            ) { "\u8fdb\u5ea6\u4e0e\u5f53\u524d\u6a21\u62df\u5668\u4e0d\u517c\u5bb9" }
                        }
                        // The manifest gets a new asset id and takes game, time, size, checksum
                        // and slot from the target.
                        val ref = state.copy(
                            assetId = UUID.randomUUID().toString(),
                            kind = if (target.kind == SaveManagementModel.Kind.AUTO) SaveAssetKind.AUTO_STATE
                            else SaveAssetKind.MANUAL_STATE,
                            gameId = target.game,
                            createdAt = target.time,
                            byteSize = record.bytes.size,
                            checksumSha256 = target.content,
                            slot = target.number.takeIf { target.kind == SaveManagementModel.Kind.MANUAL }
                        )
                        // The extra keys are those readSnapshotEntry reads back for source, time
                        // origin, display name and location.
                        val json = JSONObject(String(stateJson(ref), Charsets.UTF_8))
                        json.put("managementSource", target.source)
                        json.put("displayTimeOrigin", target.timeOrigin.name)
                        json.put("displayName", target.displayName)
                        json.put("displaySource", target.originLocation)
                        writes[targetPaths[1]] = json.toString().toByteArray(Charsets.UTF_8)
                        // A manual state also writes its timestamp file and preview, and a null
                        // preview deletes any existing one.
                        if (target.kind == SaveManagementModel.Kind.MANUAL) {
                            writes[targetPaths[2]] = target.time.toString().toByteArray(Charsets.UTF_8)
                            writes[targetPaths[3]] = record.preview
                        }
                    } else if (target.kind == SaveManagementModel.Kind.SAV) {
                        // The save manifest keeps the target time only when its origin is content;
                        // otherwise it records 0.
                        writes[targetPaths[1]] = SaveRamManifestPolicy.encode(
                            SaveRamManifestPolicy.create(
                                target.game,
                                data,
                                if (target.timeOrigin == SaveTimeMetadata.Origin.CONTENT) target.time else 0L
                            )
                        )
                        // The sidecar records the digest of the bytes actually written, after the
                        // clock has been retained.
                        writes[targetPaths[2]] = SaveManagementJournal.encode(
                            SaveManagementArchive.nameMetadata(
                                stored.copy(content = SaveManagementJournal.digest(data))
                            )
                        )
                    } else {
                        // A copy stores its full metadata in "<n>.properties".
                        writes[targetPaths[1]] = SaveManagementJournal.encode(SaveManagementArchive.metadata(stored))
                    }
                }
                // A consumed archive must still be in the snapshot and inside the thirty-day
                // window, and all three of its files are deleted.
                val consume = change.consume
                if (consume != null) {
                    val removed = snapshot.removed.firstOrNull { it.entry.id == consume }
                    checkNotNull(removed) {
                        "\u65e7\u6863\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9"
                    }
                    check(clock() - removed.at in 0L until 2_592_000_000L) {
                        "\u627e\u56de\u671f\u9650\u5df2\u8fc7"
                    }
                    val recoveryPath = "save-management/recovery/$consume"
                    for (name in listOf("entry.properties", "data", "preview.png"))
                        writes["$recoveryPath/$name"] = null
                }
            }
        }
        // Replays the changes on the snapshot's entries to count manual saves; changes that only
        // re-archive removed entries are left out.
        val entries = snapshot.entries.toMutableList()
        for (change in changes.filter { it.target?.removedAt == null }) {
            val previous = change.previous
            if (previous != null) entries.removeAll { it.destination == previous.destination }
            val target = change.target
            if (target != null) {
                entries.removeAll { it.destination == target.destination }
                entries.add(target)
            }
        }
        // At most 3 manual saves per game, unless there were already more before this change.
        for (game in affected) {
            val before = snapshot.entries.count {
                it.game == game && it.kind == SaveManagementModel.Kind.MANUAL
            }
            val after = entries.count {
                it.game == game && it.kind == SaveManagementModel.Kind.MANUAL
            }
            if (after > 3 && after > before)
                error(UiResourceText.get(R.string.ui_manual_save_limit_reached_3, UiLanguage.CHINESE))
        }
        // Captures the current hashes of every path to be written; the commit treats them as the
        // expected state.
        val hashes = writes.keys.associateWith { SaveManagementJournal.hash(file(it)) }
        // The revision is checked again right before committing, so changes made during planning
        // abort the apply.
        check(currentSnapshot(scope, this, reads).revision == revision) {
            "\u5b58\u6863\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u91cd\u65b0\u6838\u5bf9"
        }
        for (game in affected) {
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // Plain applies commit directly. Scoped and import applies also hand commit a predicate
        // comparing the read hashes of a fresh snapshot with the untouched ones plus expected.
        if (scope == null && reads.isEmpty()) {
            if (writes.isNotEmpty()) journal.commit(writes, hashes)
        } else {
            val retained = snapshot.readHashes.filterKeys { !writes.containsKey(it) }
            // In a scoped restore none of the expected paths may also be written.
            if (scope != null) check(expected.keys.none { writes.containsKey(it) })
            if (writes.isNotEmpty()) {
                journal.commit(writes, hashes) {
                    currentSnapshot(scope, this, reads).readHashes == retained + expected
                }
            }
        }
        recoveryOwners.putAll(owners)
        // Returns a fresh snapshot of the same scope, which callers use as the new revision.
        return currentSnapshot(scope, this, reads)
    }

    // Exports the chosen entries under the gate for their games. A single live save or copy is
    // written as a portable raw save, anything else as an archive. The snapshot revision must
    // equal the model's before writing and be unchanged afterwards.
    fun export(ids: Set<String>, output: OutputStream, single: Boolean) {
        val entries = model.entries().filter { it.id in ids }
        SaveManagementSessionGate.management(entries.map(SaveManagementModel.Entry::game)) {
            when (val problem = model.exportProblem(ids)) {
                null -> Unit
                else -> error(problem)
            }
            val proof = snapshot()
            check(proof.revision == model.revision) { "存档已变化，请重新选择" }
            val selected = proof.entries.filter { it.id in ids }
            // Every requested id must be present in the fresh snapshot.
            check(selected.size == ids.size)
            if (single
                && selected.size == 1
                && selected.single().kind in setOf(
                    SaveManagementModel.Kind.SAV,
                    SaveManagementModel.Kind.SAV_COPY
                )
            ) {
                output.use { destination ->
                    destination.write(GbaSaveImage.portable(read(selected.single()).bytes))
                    destination.flush()
                }
            } else SaveManagementArchive.encodeEntries(
                selected,
                output,
                ::read
            )
            // This check comes after output has been written and closed, so it reports a change
            // but does not undo the output.
            check(snapshot().revision == proof.revision) {
                UiStrings.get(context, R.string.save_export_source_changed)
            }
        }
    }

    // Uses the game's own code and ROM title when both are present, unless the bytes carry an
    // identity and the code starts with the prefix checked here; otherwise it uses the cached
    // identity target.
    private fun migrationTarget(game: GameEntry, bytes: ByteArray): GbaSaveIdentity.Target {
        val trusted = GbaSaveIdentity.identify(bytes)
        val code = game.gameCode.orEmpty()
        if (code.isNotEmpty() && !game.romTitle.isNullOrBlank() && (trusted == null || !code.startsWith("BZM"))) {
            return GbaSaveIdentity.Target(code, emptySet(), game.romTitle.orEmpty())
        }
        return identityTargets.getOrPut(game.id) { GbaSaveIdentity.target(context, game) }
    }

    /**
     * Returns the catalogue game that the matcher selects for the given save, or null.
     */
    private fun suggest(
        bytes: ByteArray,
        name: String,
        hash: String? = null,
        code: String = "",
        title: String = ""
    ) = SaveMigrationMatcher.select(
        bytes,
        name,
        catalogue.map { game ->
            SaveMigrationMatcher.Candidate(
                game.id,
                listOfNotNull(
                    game.sourceTitle,
                    game.title,
                    game.titleOverride,
                    game.databaseTitle,
                    game.romTitle,
                    game.gameCode
                ),
                game.sha256,
                migrationTarget(game, bytes)
            )
        },
        hash,
        code,
        title
    ).let { id -> catalogue.firstOrNull { it.id == id } }

    // Converts IllegalArgumentException from the decoder into IllegalStateException with a
    // localised message: damaged container for that specific message, unsupported format for any
    // other.
    private fun decodeMigration(bytes: ByteArray) = try {
        SaveMigrationFormat.decode(bytes)
    } catch (problem: IllegalArgumentException) {
        error(
            UiStrings.get(
                context,
                if (problem.message == "SAVE_CONTAINER_DAMAGED") R.string.save_identity_damaged else R.string.save_migration_format_unsupported
            )
        )
    }

    // Stages import candidates in a new cache directory and returns them as model sources without
    // touching saves. The input may be prepared records, a raw save with an optional ".rtc" clock
    // file, a legacy save package, or an archive. On any exception the directory is emptied,
    // deleted and forgotten.
    fun importFile(
        input: File,
        name: String = input.name,
        scope: String? = null,
        prepared: List<SaveManagementArchive.Record>? = null,
        originals: Map<String, ByteArray> = emptyMap(),
        sourceModifiedAt: Long = input.lastModified().coerceAtLeast(0L),
        sourceLocation: String = "",
    ): List<SaveManagementModel.Source> {
        // The directory is registered before anything is staged so discardImport can remove it
        // later.
        val directory = File(context.cacheDir, "save-management-import/${UUID.randomUUID()}").apply { mkdirs() }
        imports += directory
        val assets = CoreRepository(context)
        val result = ArrayList<SaveManagementModel.Source>()
        var counter = 0
        try {
            // Stages one record as "<n>.data", with an optional preview and original, resolves its
            // game and records any problem on the source.
            fun importRecord(
                item: SaveManagementArchive.Record,
                original: ByteArray? = null,
                decoded: SaveMigrationFormat.Decoded? = null,
                selected: String? = null
            ) {
                    // A non-state record must be at most 2 MiB and a valid raw save size, or
                    // exactly 16 bytes; a state record must be 1 byte to 2 MiB.
                    if (item.entry.state == null) {
                        require(item.bytes.size <= 2 * 1024 * 1024 && GbaSaveImage.rawSize(item.bytes.size) == item.bytes.size || item.bytes.size == 16)
                    } else require(item.bytes.size in 1..2 * 1024 * 1024)
                        val order = counter
                        // Needs more free cache space than the data plus preview plus 1 MiB.
                        require(context.cacheDir.usableSpace > item.bytes.size.toLong() + (item.preview?.size ?: 0) + 1_048_576) {
                            "\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u8bbe\u5907\u7a7a\u95f4\u540e\u91cd\u8bd5"
                        }
                        val entry = item.entry
                        // Resolution order: an explicit selection; a single game with the same ROM
                        // hash; the game with the same id; and for non-app records the matcher's
                        // suggestion.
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
                        val identityResult = if (!entry.app && game != null) identity(game, item.bytes, refresh = true)
                        else GbaSaveIdentity.Result(GbaSaveIdentity.Decision.UNKNOWN)
                        // An identity problem comes first, then an unrecognised save or copy
                        // image, then the record's own issue.
                        val issue = identityProblem(identityResult).ifEmpty {
                            if (entry.kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY) &&
                                GbaSaveImage.parse(item.bytes) == null
                            ) UiStrings.get(context, R.string.save_unrecognized_original) else entry.issue
                        }
                        // An app backup whose ROM hash differs from the matched game's is flagged,
                        // overriding the issue.
                        var problem = if (entry.app && game != null && !entry.romHash.isNullOrBlank() &&
                            !game.sha256.isNullOrBlank() && !entry.romHash.equals(game.sha256, true)
                        ) "\u5907\u4efd\u4e0e\u672c\u673a\u6e38\u620f\u4e0d\u5339\u914d" else issue
                        if (game != null && decoded != null && decoded.container) {
                            val target = GbaSaveIdentity.target(context, game)
                            if (decoded.code.isNotBlank() && target.code.isNotBlank() && decoded.code != target.code ||
                                decoded.code.isBlank() && decoded.title.isNotBlank() && target.title.isNotBlank() &&
                                decoded.title != target.title
                            ) problem = UiStrings.get(context, R.string.save_identity_mismatch)
                        }
                        // An app state is flagged unless it is non-legacy and its core is
                        // installed and state-compatible.
                        if (entry.app) {
                            val build = entry.state?.coreBuild
                            val current = build?.let { assets.buildIdentity(it.coreId) }
                            if (entry.state?.legacy != false || build == null || current == null ||
                                !current.installed || !current.isStateCompatibleWith(build)
                            ) problem = "\u8fdb\u5ea6\u4e0e\u5f53\u524d\u6a21\u62df\u5668\u4e0d\u517c\u5bb9\uff0c\u8bf7\u4fdd\u7559\u5907\u4efd"
                        }
                        // Reads the game's current clean live save, up to 131088 bytes, so its
                        // clock can be kept in the imported data.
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
                        // Files are named by order, so the first record is "0.data" and its
                        // preview "0.png".
                        File(directory, "$order.data").also { SaveManagementJournal.write(it, retainedBytes) }
                        item.preview?.let { File(directory, "$order.png").also { file -> SaveManagementJournal.write(file, it) } }
                        // The original is referenced through the "@cache/" prefix so file()
                        // resolves it under the cache directory.
                        val originalPath = original?.let {
                            File(directory, "$order.original").also { file -> SaveManagementJournal.write(file, it) }
                            "@cache/save-management-import/${directory.name}/$order.original"
                        } ?: ""
                        // The id is "external-<directory>-<order>". Content, size and identity
                        // describe the staged bytes after clock retention, while originContent is
                        // the digest of the original or of the unmodified record bytes.
                        val imported = entry.copy(
                            id = "external-${directory.name}-$order", game = game?.id ?: selected ?: entry.game,
                            path = "@cache/save-management-import/${directory.name}/$order.data",
                            originContent = if (!entry.app) SaveManagementJournal.digest(original ?: item.bytes) else "",
                            originalPath = originalPath,
                            content = SaveManagementJournal.digest(retainedBytes), size = retainedBytes.size.toLong(),
                            issue = issue,
                            contentIdentity = if (entry.app) SaveManagementJournal.digest(retainedBytes)
                            else SaveContentIdentity.of(retainedBytes),
                            originLocation = SaveTimeMetadata.cleanSource(sourceLocation.ifBlank { entry.originLocation }),
                        )
                        // Prepared imports remember their origin and content so applyCheckedLocked
                        // can skip re-decoding the original.
                        if (prepared != null && !entry.app && originalPath.isNotEmpty()) importedProgress[originalPath] =
                            imported.originContent to imported.content
                        result.add(
                            SaveManagementModel.Source(
                                imported, problem, false, game?.displayTitle ?: entry.gameName
                            )
                        )
                        counter++
            }
            if (prepared != null) {
                // Prepared records skip parsing of input; the original bytes, looked up by entry
                // id, are staged as each record's original.
                prepared.forEach { importRecord(it, originals[it.entry.id]) }
                return result
            }
            // A non-zip input is decoded as a migration format, and the raw input bytes become the
            // staged original.
            if (isRawSave(input)) {
                val raw = readLimited(input, 2 * 1024 * 1024)
                val migration = decodeMigration(raw)
                // A ".rtc" file next to the input must hold a valid 16-byte clock; if the decoded
                // save already has a clock, the two must be equal.
                val rawRtc = File(input.path + ".rtc")
                val nativeBytes = if (rawRtc.isFile) {
                    val clock = readLimited(rawRtc, 16)
                    require(GbaSaveImage.validRtc(clock)) { UiStrings.get(context, R.string.save_migration_format_unsupported).toString() }
                    val parts = GbaSaveImage.parse(migration.bytes) ?: throw IllegalStateException(UiStrings.get(context, R.string.save_migration_format_unsupported).toString())
                    parts.rtc?.let { embedded -> require(embedded.contentEquals(clock)) { UiStrings.get(context, R.string.save_source_changed).toString() } }
                    GbaSaveImage.Parts(parts.ram, clock).encode()
                } else migration.bytes
                // An explicit scope picks that game; otherwise the matcher chooses from the
                // decoded code and title.
                val target = if (scope != null) catalogue.firstOrNull { it.id == scope } else suggest(nativeBytes, name, code = migration.code, title = migration.title)
                val sourceTime = SaveTimeMetadata.file(sourceModifiedAt)
                importRecord(SaveManagementArchive.Record(SaveManagementModel.Entry("external", target?.id ?: scope.orEmpty(), SaveManagementModel.Kind.SAV, 0, sourceTime.value, SaveManagementJournal.digest(nativeBytes), gameName = target?.displayTitle.orEmpty(), size = nativeBytes.size.toLong(), displayName = SaveManagementArchive.cleanDisplayName(name), timeOrigin = sourceTime.origin, originLocation = SaveTimeMetadata.cleanSource(sourceLocation)), nativeBytes), raw, migration, scope)
                return result
            }
            // A zip with manifest.json but without manifest.properties is a legacy save package.
            val legacyExtension = ZipFile(input).use { zip -> zip.getEntry("manifest.json") != null && zip.getEntry("manifest.properties") == null }
            // A legacy package must be 1 byte to 64 MiB.
            if (legacyExtension) {
                require(input.length() in 1..64L * 1024L * 1024L)
                val legacy = MelraViaSavePackageCodec.decode(readLimited(input, 64 * 1024 * 1024))
                // The target is the game with the package's id or its ROM hash.
                val target = catalogue.firstOrNull { it.id == legacy.manifest.gameId || !legacy.manifest.romSha256.isNullOrBlank() && it.sha256.equals(legacy.manifest.romSha256, ignoreCase = true) }
                val gameId = target?.id ?: legacy.manifest.gameId
                // Quick states get slots after the highest manual number: with existing manual
                // slots 1 and 2 and a package slot 3, the first quick state gets 4.
                var nextManualSlot = (model.entries(gameId).filter { it.kind == SaveManagementModel.Kind.MANUAL }.map(SaveManagementModel.Entry::number) + legacy.states.mapNotNull { it.ref.slot }).maxOrNull() ?: 0
                val savePartition = SaveManagementArchive.Record(SaveManagementModel.Entry("legacy-sav", gameId, SaveManagementModel.Kind.SAV, 0, legacy.manifest.createdAt, SaveManagementJournal.digest(legacy.saveRam), romHash = legacy.manifest.romSha256, gameName = target?.displayTitle ?: legacy.manifest.gameId, size = legacy.saveRam.size.toLong()), legacy.saveRam)
                val legacyStates = legacy.states.map { state ->
                    val stateRef = state.ref
                    // Quick states become manual states, reusing the slot of an earlier import of the same state.
                    val routedRef = if (stateRef.kind == SaveAssetKind.QUICK_STATE) {
                        val marker = "legacy-quick-import:${stateRef.assetId}"
                        // A quick state imported before, recognised by its marker, reuses that
                        // slot; addExact throws on overflow.
                        val assigned = model.entries(gameId).firstOrNull { it.state?.sourceOperationId == marker }?.number ?: Math.addExact(nextManualSlot, 1).also { nextManualSlot = it }
                        stateRef.copy(kind = SaveAssetKind.MANUAL_STATE, slot = assigned, sourceOperationId = marker)
                    } else stateRef
                    val kind = if (routedRef.kind == SaveAssetKind.AUTO_STATE) SaveManagementModel.Kind.AUTO else SaveManagementModel.Kind.MANUAL
                    SaveManagementArchive.Record(SaveManagementModel.Entry(routedRef.assetId, gameId, kind, routedRef.slot ?: 0, routedRef.createdAt, routedRef.checksumSha256, coreId = routedRef.coreBuild?.coreId.orEmpty(), state = routedRef, romHash = legacy.manifest.romSha256, gameName = target?.displayTitle ?: legacy.manifest.gameId, size = state.bytes.size.toLong()), state.bytes)
                }
                (listOf(savePartition) + legacyStates).forEach { importRecord(it) }
                return result
            }
            // Any other zip is read as an archive, one record at a time.
            FileInputStream(input).use { stream -> SaveManagementArchive.decodeEach(stream) { record -> importRecord(record) } }
            return result
        } catch (ex: Exception) {
            // Removes only the files directly in the directory, then the directory itself.
            directory.listFiles()?.forEach { if (it.isFile) it.delete() }
            directory.delete()
            imports -= directory
            throw ex
        }
    }
    // Imports a bare save again with the user's chosen game as scope, so the matcher is skipped.
    fun selectBareSavTarget(
        input: File,
        game: String,
        name: String = input.name,
        modifiedAt: Long = input.lastModified().coerceAtLeast(0L),
        sourceLocation: String = "",
    ): List<SaveManagementModel.Source> =
        importFile(input, name, game, sourceModifiedAt = modifiedAt, sourceLocation = sourceLocation)
    // Writes a staged import's save as a portable raw save. The file must sit in a tracked import
    // directory, still match the entry's size and digest, and parse as a GBA save; the size and
    // hash are checked again after writing.
    fun exportSourceSave(entry: SaveManagementModel.Entry, output: OutputStream) {
        require(entry.kind == SaveManagementModel.Kind.SAV && entry.path.startsWith("@cache/save-management-import/"))
        val source = file(entry.path)
        require(imports.any { it.canonicalFile == source.parentFile?.canonicalFile } &&
            source.length() == entry.size && entry.size in 1L..(128L * 1024L + 16L))
        val bytes = readLimited(source, 131088)
        check(SaveManagementJournal.digest(bytes) == entry.content && GbaSaveImage.parse(bytes) != null) {
            UiStrings.get(context, R.string.save_source_changed)
        }
        output.use { it.write(GbaSaveImage.portable(bytes)); it.flush() }
        check(source.length() == entry.size && streamHash(source) == entry.content) {
            UiStrings.get(context, R.string.save_export_source_changed)
        }
    }
    // Checks the first three bytes for "PK" followed by 3, 5 or 7. Failing that, any input that
    // ZipFile cannot open counts as raw; a file shorter than four bytes leaves zeros in the
    // header.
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
}
