package com.melravia.app

import android.content.Context
import com.melravia.app.SaveManagementModel.Change
import com.melravia.app.SaveManagementModel.Entry
import com.melravia.app.SaveManagementModel.Kind
import com.melravia.app.SaveManagementModel.RecoveryScope
import com.melravia.app.SaveManagementModel.Snapshot
import com.melravia.app.SaveManagementModel.Storage
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SaveManagementRepository(
    private val context: Context,
    private val applyMemoryLimit: Long? = null,
    private val root: File = File(context.filesDir, "save-management"),
    private val restorationChecks: ConcurrentHashMap<Pair<Entry, Entry>, Boolean> = ConcurrentHashMap()
) : Storage {
    private var globalWritesBlocked = false
    private val blockedGames: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val model = SaveManagementModel(this, root)

    /**
     * Returns null when the action is allowed, or else the message to show. A running session
     * blocks reads as well as writes, while the other checks apply only to writes.
     */
    override fun guard(game: String, writing: Boolean): String? = when {
        writing && !gameAvailable(game) -> "本机没有这款游戏，请先添加游戏"
        SaveManagementSessionGate.busy(game) -> "这款游戏仍在运行，请先结束游戏再管理存档"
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

    /**
     * Cached per (source, current) pair until refreshRecovery or refreshGames drops it. A read or
     * parse failure is stored as false, so it stays "different" until that refresh.
     */
    override fun sameRestoration(source: Entry, current: Entry): Boolean {
        if (SaveContentIdentity.same(source, current)) return true
        // A SAV backup restores the live save when writing it, with the live clock kept, changes nothing.
        return source.kind == Kind.SAV && current.kind == Kind.SAV &&
            source.game == current.game &&
            source.issue.isEmpty() && current.issue.isEmpty() &&
            restorationChecks.getOrPut(source to current) {
                // A changed or unreadable file makes read throw, and that counts as not the same
                // restoration.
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

    /**
     * For an app-made MANUAL entry, "slots/core.slot2.state" maps to "slots/core.slot2.png" and
     * "x.data" to "x.png". Any other file maps to "preview.png" in the same directory. The result
     * is null when that file does not exist.
     */
    private fun previewFile(entry: Entry): File? = if (entry.app && entry.kind == Kind.MANUAL) {
        val slotData = file(entry.path)
        val preview = if (slotData.parentFile?.name == "slots") {
            "${slotData.name.removeSuffix(".state")}.png"
        } else if (slotData.extension == "data") {
            "${slotData.nameWithoutExtension}.png"
        } else "preview.png"
        file("${entry.path.substringBeforeLast('/')}/$preview")
            .takeIf { it.isFile }
    } else null

    fun read(entry: Entry): SaveManagementArchive.Record {
        return read(entry, 64 shl 20)
    }

    private fun read(entry: Entry, previewLimit: Int): SaveManagementArchive.Record {
        // Capping at 64 MiB (67,108,864 bytes) keeps the toInt below exact.
        require(
            entry.size in 0L..(64L shl 20)
        )
        val bytes = readLimited(file(entry.path), entry.size.toInt())
        // Both length and digest must match what was listed, so a file changed after the snapshot
        // is rejected.
        if (bytes.size.toLong() != entry.size ||
            SaveManagementJournal.digest(bytes) != entry.content
        ) {
            throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
        }
        val manualPreview = previewFile(entry)?.let { readLimited(it, previewLimit) }
        return SaveManagementArchive.Record(entry, bytes, manualPreview)
    }

    private fun paths(e: Entry) = buildList {
        val g = "sessions/${safe(e.game)}"
        val core = safe(e.coreId)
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
        val budget = SaveManagementApplyMemory.Budget(
            applyMemoryLimit ?: SaveManagementApplyMemory.currentLimit()
        )
        val previewSizes = LinkedHashMap<String, Int>()
        for (change in changes) {
            for (entry in listOfNotNull(change.previous, change.target)) {
                require(entry.size in 0L..(64L shl 20))
                if (file(entry.path).length() != entry.size) {
                    throw IllegalStateException(UiStrings.get(context, R.string.save_source_changed))
                }
                budget.add(entry.size)
                val previewLength = previewFile(entry)?.length() ?: 0L
                require(previewLength in 0L..(64L shl 20)) {
                    SaveManagementTransferLimits.exceeded()
                }
                budget.add(previewLength)
                // The length fits in an Int because it was limited to 64 MiB above.
                previewSizes[entry.path] = previewLength.toInt()
                var metadataLength = 0L
                for (property in SaveManagementArchive.metadata(entry).entries) {
                    // Each property is costed at six bytes per character of key and value, plus
                    // three. For example, a 4-character key with a 10-character value costs 14 * 6
                    // + 3 = 87 bytes, and 4096 is added once per entry.
                    metadataLength += (property.key.toString().length.toLong() +
                        property.value.toString().length) * 6 + 3
                }
                val metadataBytes = 4096L + metadataLength
                budget.add(metadataBytes)
                // This uses the same condition as protectOriginal. Protected entries also reserve
                // a copy of the original (the originalPath file, or the entry itself when there is
                // none) plus its metadata.
                if (!entry.app && (entry.originContent.isNotEmpty() ||
                        entry.displayName.isNotEmpty() || entry.identityPending)
                ) {
                    budget.add(
                        (if (entry.originalPath.isEmpty()) entry.size
                        else file(entry.originalPath).length()) + metadataBytes
                    )
                }
                // Existing files of the entry are reserved as temporary memory, and missing ones
                // add a length of 0.
                for (path in paths(entry)) {
                    budget.temporary(file(path).length())
                }
            }
            val consume = change.consume
            if (consume != null) {
                for (name in listOf("entry.properties", "data", "preview.png")) {
                    budget.temporary(file("save-management/recovery/$consume/$name").length())
                }
            }
        }
        return previewSizes
    }

    /**
     * This only adds pending writes to the map and never writes itself. The returned entry has an
     * empty originContent unless it is protected.
     */
    private fun protectOriginal(e: Entry, bytes: ByteArray, writes: MutableMap<String, ByteArray>): Entry {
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
        // An existing stored original must still hash to the expected digest. Otherwise the apply
        // is refused and the file is not overwritten.
        if (file(payloadPath).exists()) {
            if (streamHash(file(payloadPath)) != original) {
                throw IllegalStateException(UiStrings.get(context, R.string.save_import_original_blocked))
            }
        } else {
            // At most 2 MiB (2 shl 20 = 2,097,152 bytes) is read from originalPath.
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
        // When the save no longer matches its original, the current content is also kept under its
        // own digest, next to the original.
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

    override fun recoverySnapshot(scope: RecoveryScope): Snapshot =
        snapshotForBackup(scope.game, scope)

    fun refreshRecovery(scope: RecoveryScope) {
        // Cached restoration checks for entries in this scope are dropped, so they are recomputed
        // from the files on the next call.
        restorationChecks.keys.removeAll { scope.includes(it.first) || scope.includes(it.second) }
        // Writes stay blocked while a journal transaction is pending at the root.
        globalWritesBlocked = pending(File(root, ".save-management-transactions"))
        model.refreshRecovery(scope)
    }

    override fun restore(
        globalRevision: String,
        scope: RecoveryScope,
        scopeRevision: String?,
        changes: List<Change>
    ): Snapshot {
        // A null scope revision means the selection is stale.
        scopeRevision ?: throw IllegalStateException(
            UiStrings.get(context, R.string.ui_saves_have_changed_go_back_and_select_again)
        )
        // Every touched entry must lie inside the scope. check throws IllegalStateException
        // otherwise.
        changes.forEach { change ->
            listOfNotNull(change.target, change.previous).forEach { entry ->
                check(scope.includes(entry))
            }
        }
        return applyChecked(scopeRevision, changes, scope)
    }

    override fun apply(revision: String, changes: List<Change>): Snapshot =
        applyChecked(revision, changes, null)

    override fun snapshotGames(games: Set<String>): Snapshot {
        require(games.isNotEmpty())
        return snapshotForBackup(null, games = games)
    }

    fun refreshGames(games: Set<String>) {
        restorationChecks.keys.removeAll {
            games.contains(it.first.game) || games.contains(it.second.game)
        }
        model.refreshGames(games)
    }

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
        // Each affected game scope needs a revision. Revisions for other scopes are dropped before
        // combining.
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

    /**
     * The session gate covers the scope's game, or else every game named by a change.
     */
    private fun applyChecked(
        revision: String,
        changes: List<Change>,
        scope: RecoveryScope?,
        importGames: Set<String> = emptySet()
    ): Snapshot = SaveManagementSessionGate.management(
        scope?.let { listOf(it.game) } ?: changes.flatMap {
            listOfNotNull(it.target?.game, it.previous?.game)
        }
    ) { applyCheckedBody(scope, changes, this, revision, importGames) }

    companion object {
        fun recover(context: Context) = SaveManagementJournal(
            context.filesDir
        ).recover()
    }
}
