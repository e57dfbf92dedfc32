package com.melravia.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.ConcurrentHashMap

class SaveManagementRepository(
    private val context: Context,
    private val applyMemoryLimit: Long? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : SaveManagementModel.Storage {
    private val root = context.filesDir
    private val journal = SaveManagementJournal(root)
    private var libraryViewCache: LibraryView? = null
    private var catalogue: List<GameEntry>
    private var availableGames: List<GameEntry>

    // Only members declared above this block are set when it runs; everything declared below is
    // still uninitialised, so nothing called from here may use those members.
    init { catalogue = dataCatalogue(); availableGames = libraryView().active.filter { readableGame(it) } }

    private var globalWritesBlocked = false
    private var recoveryIndexReady = false
    private val imports = mutableListOf<File>()
    private val restorationChecks = ConcurrentHashMap<Pair<SaveManagementModel.Entry, SaveManagementModel.Entry>, Boolean>()
    private val recoveryOwners = linkedMapOf<String, SaveManagementModel.RecoveryScope>()
    private val importedProgress = linkedMapOf<String, Pair<String, String>>()
    private val identityTargets = linkedMapOf<String, GbaSaveIdentity.Target>()
    private val blockedGames = linkedSetOf<String>()
    internal var readObserver: ((File) -> Unit)? = null
    val model = SaveManagementModel(this, clock)

    private fun libraryView(): LibraryView {
        val preferences = LibraryStatePreferences(context, "library")
        val before = preferences.all
        val language = AppSettingsStore(context).uiLanguage()
        // The cached view is reused only while both the library preferences snapshot and the UI
        // language are unchanged.
        libraryViewCache?.takeIf { it.state == before && it.language == language }?.let { return it }
        val repository = GameLibrary(context)
        val active = repository.all()
        val removed = repository.removedGames()
        // The preferences must not change while the library is read. If they do, this throws
        // rather than cache a mixed view.
        check(preferences.all == before) { UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again) }
        return LibraryView(before, language, active, removed).also { libraryViewCache = it }
    }

    private fun dataCatalogue(): List<GameEntry> {
        val entries = libraryView().let { (it.active + it.removed).distinctBy(GameEntry::id) }
        // Session directories without a library entry are listed as bare GBA games.
        val legacy = File(root, "sessions").listFiles().orEmpty().filter { dir -> dir.isDirectory && dir.name.matches(Regex("[A-Za-z0-9._-]+")) && entries.none { it.id == dir.name } }
        return entries + legacy.map { GameEntry(id = it.name, title = it.name, systemId = "GBA") }
    }

    fun gameAvailable(id: String): Boolean {
        val game = libraryView().active.find { it.id == id } ?: return false
        return readableGame(game)
    }

    // A game is readable only when its ROM URI opens and yields at least one byte. A null URI or
    // any error gives false.
    private fun readableGame(game: GameEntry) = game.romUri?.let { Uri.parse(it) }
        ?.let { runCatching { context.contentResolver.openInputStream(it)?.use { it.read() >= 0 } ?: false }.getOrDefault(false) } ?: false

    private fun identity(game: GameEntry, bytes: ByteArray, refresh: Boolean = false): GbaSaveIdentity.Result {
        // Bytes that cannot be identified skip the per-game target lookup. The target is cached by
        // game id until a refresh drops it.
        if (GbaSaveIdentity.identify(bytes) == null) return GbaSaveIdentity.Result(GbaSaveIdentity.Decision.UNKNOWN)
        if (refresh) identityTargets.remove(game.id)
        val target = identityTargets.getOrPut(game.id) { GbaSaveIdentity.target(context, game) }
        return GbaSaveIdentity.assess(bytes, target)
    }

    private fun identityProblem(result: GbaSaveIdentity.Result): String = when (result.decision) {
        GbaSaveIdentity.Decision.MISMATCH -> UiStrings.get(context, R.string.save_identity_mismatch)
        GbaSaveIdentity.Decision.DAMAGED -> UiStrings.get(context, R.string.save_identity_damaged)
        else -> ""
    }

    private fun pending(directory: File): Boolean {
        // NOFOLLOW_LINKS makes a dangling link count as present. Any failure, including a null
        // listing, counts as pending, so an unreadable area freezes writes.
        if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return false
        return runCatching { file(relative(directory)); !directory.isDirectory || checkNotNull(directory.listFiles()).isNotEmpty() }.getOrDefault(true)
    }

    companion object {
        private const val CURRENT_NAME_FILE = "game.sav.properties"

        fun recover(context: Context) = SaveManagementJournal(context.filesDir).recover()
    }

    override fun getLibraryEntries(): List<GameEntry> = catalogue

    override fun getRecoveryWarning(): String? = if (globalWritesBlocked || blockedGames.isNotEmpty() || pending(File(root, ".save-management-transactions")) || catalogue.any { SaveRecoveryFence.present(directory(it.id)) || pending(File(directory(it.id), ".transactions")) }) UiStrings.get(context, R.string.save_safety_frozen) else null

    override fun refresh() {
        restorationChecks.clear(); catalogue = dataCatalogue()
        blockedGames.clear(); availableGames = libraryView().active.filter { readableGame(it) }
        globalWritesBlocked = pending(File(root, ".save-management-transactions"))
        // Games busy in a session are skipped, so they never enter blockedGames here.
        catalogue.filterNot { SaveManagementSessionGate.busy(it.id) }.forEach { game
            -> val directory = directory(game.id); if (globalWritesBlocked || SaveRecoveryFence.present(directory) || pending(File(directory, ".transactions"))) { blockedGames += game.id; return@forEach }
            val backups = children(directory).filter { it.name.endsWith(".sav") && it.name != "game.sav" && it.name != "sram-undo.sav" }
            // A game is blocked only when the current save fails validation and some backup also
            // fails to parse. Read errors count as failures on both sides.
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
            // A migration or inspection failure inside the management gate blocks only this game.
            if (directory.isDirectory && runCatching {
                    SaveManagementSessionGate.management(listOf(game.id)) {
                        val quick = directory.listFiles().orEmpty().filter { it.isFile && it.name.endsWith(".quick.state") }
                        quick.forEach { state ->
                            val slot = state.name.removeSuffix(".quick.state")
                            val migration = SessionStorage(context, game.id, slot).legacyQuickMigration
                            check(migration.successful) { "旧进度未能完整迁移，请保留原数据并重试" }
                        }
                        if (!File(directory, "legacy-save-migration.properties").exists() && directory.listFiles().orEmpty().none { it.name.endsWith(".sav") && it.name != "game.sav" && it.name != "sram-undo.sav" }) return@management
                        val core = CoreSelectionStore(context).resolvedCoreId(game)
                        val storage = SessionStorage(context, game.id, core)
                        if (!storage.legacySaveRamConflict && storage.inspectSaveRam() is SaveRamStartupRead.Blocked) throw IllegalStateException(UiStrings.get(context, R.string.save_safety_start_blocked))
                    }
                }.isFailure) blockedGames += game.id
        }
        model.refresh()
        if (!globalWritesBlocked && blockedGames.isEmpty()) {
            // This check also covers the busy games skipped above, which may still hold a fence or
            // pending transactions.
            if (catalogue.any { SaveRecoveryFence.present(directory(it.id)) || pending(File(directory(it.id), ".transactions")) }) return
            // If expiring recovery fails, all writes are frozen until the next refresh.
            if (runCatching { expireRecovery() }.isFailure) globalWritesBlocked = true
            model.refresh()
        }
    }
}
