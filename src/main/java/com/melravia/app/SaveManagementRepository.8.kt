package com.melravia.app

import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Storage backed by the app files directory. Every apply is checked against a revision and
 * committed through the journal.
 */
class SaveManagementRepository(
    private val context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
    private val journal: SaveManagementJournal = SaveManagementJournal(context.filesDir)
) : SaveManagementModel.Storage {
    private var catalogue: List<GameEntry> = emptyList()
    /**
     * Recovery ids mapped to the scope of the entry archived there, filled only after a successful
     * commit.
     */
    private val recoveryOwners = mutableMapOf<String, SaveManagementModel.RecoveryScope>()
    /**
     * Keyed by original path, holding the originContent and content pair already imported from it.
     */
    private val importedProgress = mutableMapOf<String, Pair<String, String>>()

    companion object {
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }

    // Body of applyChecked: verifies that the archive still matches the expected revision,
    // stages the data, metadata and recovery copies for every change and commits them.
    private fun applyCheckedLocked(
        scope: SaveManagementModel.RecoveryScope?,
        changes: List<SaveManagementModel.Change>,
        revision: String,
        reads: Set<String>
    ): SaveManagementModel.Snapshot {
        val scopeGames = scope?.let { listOf(it.game) }
            ?: changes.flatMap { listOfNotNull(it.target?.game, it.previous?.game) }
        for (game in scopeGames.distinct()) {
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // Recovery runs before the first snapshot, so the revision comparison sees storage as
        // recovery left it.
        journal.recover()
        val snapshot = currentSnapshot(scope, reads)
        check(snapshot.revision == revision) {
            "\u672c\u673a\u5b58\u6863\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u91cd\u65b0\u6838\u5bf9"
        }
        // A scoped call with no changes only confirms the revision and returns the snapshot
        // without writing.
        if (scope != null && changes.isEmpty()) return snapshot
        val expected = linkedMapOf<String, String>()
        // A scoped call may only bring back removed entries within the scope. Each target must
        // match a removed path, be under 30 days old and keep its content; anything else reports
        // that saves have changed.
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
        val affected = changes.flatMap { listOfNotNull(it.target?.game, it.previous?.game) }.distinct()
        // Guards are repeated over both target and previous games, because with a scope the first
        // pass covered only the scope's game.
        for (game in affected) {
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // limits.getValue throws for any path preflightApply did not return, so every previous and
        // target read below must be covered by it.
        val limits = preflightApply(changes)
        val writes = linkedMapOf<String, ByteArray?>()
        val owners = linkedMapOf<String, SaveManagementModel.RecoveryScope>()
        for (change in changes) {
            val restored = change.target
            if (restored != null && restored.removedAt != null) {
                val removedAt = checkNotNull(restored.removedAt)
                // 2_592_000_000 ms is 30 × 86,400,000, the 30-day window. A removedAt later than
                // now gives a negative difference and also fails.
                check(clock() - removedAt in 0L until 2_592_000_000L)
                // The same removed copy is still in the recovery area, nothing to re-archive.
                if (snapshot.removed.any {
                        it.entry.game == restored.game &&
                            it.entry.content == restored.content &&
                            it.at == removedAt
                    }
                ) continue
                val record = read(restored)
                // A restore whose copy has left the recovery area is archived again under a fresh
                // id, keeping its original removedAt so the window still counts from the first
                // removal.
                val recoveryPath = "save-management/recovery/" + UUID.randomUUID()
                val properties = SaveManagementArchive.metadata(
                    protectOriginal(restored, record.bytes, writes).copy(id = null, removedAt = null)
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
                    // A user deletion always archives. A replacement archives only when
                    // SaveRecoveryPolicy asks for a copy.
                    if (change.archivePrevious && (change.userDeletion ||
                            SaveRecoveryPolicy.needsCopy(
                                previous,
                                snapshot.entries,
                                changes,
                                snapshot.removed,
                                clock()
                            ))
                    ) {
                        val record = read(previous, limits.getValue(previous.path))
                        val id = UUID.randomUUID().toString()
                        val recoveryPath = "save-management/recovery/$id"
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
                    // Previous paths are queued as null before the target is written, so when
                    // target and previous share a path, the later put in this ordered map leaves
                    // the new data in place.
                    for (path in paths(previous)) writes[path] = null
                }
                val target = change.target
                if (target != null) {
                    check(target.issue.isEmpty()) {
                        "\u5b58\u6863\u5b58\u5728\u6821\u9a8c\u95ee\u9898\uff0c\u4e0d\u80fd\u6539\u5199\u672c\u673a"
                    }
                    val record = read(target, limits.getValue(target.path))
                    val targetPaths = paths(target)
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
                    val game = catalogue.firstOrNull { it.id == target.game }
                    if (!target.app && game != null &&
                        identityProblem(identity(game, record.bytes, true)).isNotEmpty()
                    ) error(UiStrings.get(context, R.string.save_identity_mismatch))
                    if (!target.app && target.originalPath.isNotEmpty()) {
                        val original = readLimited(file(target.originalPath), 2097152)
                        if (scope != null || reads.isNotEmpty())
                            expected[target.originalPath] = SaveManagementJournal.digest(original)
                        // The original must still hash to originContent, so an edited original
                        // blocks the import.
                        if (SaveManagementJournal.digest(original) != target.originContent)
                            error(UiStrings.get(context, R.string.save_import_original_blocked))
                        val imported = importedProgress[target.originalPath] ==
                            (target.originContent to target.content)
                        val decoded = if (imported) null else decodeMigration(original)
                        val source = decoded?.let { GbaSaveImage.parse(it.bytes) }
                        val live = GbaSaveImage.parse(record.bytes)
                        val keepsRealtimeClock = source != null && live != null && live.rtc != null &&
                            source.rtc == null &&
                            source.ram.contentEquals(live.ram)
                        // Unless this original was already imported with the same content pair,
                        // the decoded original must equal the record. The one allowed difference
                        // is a live image with a realtime clock the source lacks, over identical
                        // RAM.
                        if (!imported &&
                            decoded?.bytes?.contentEquals(record.bytes) != true &&
                            !keepsRealtimeClock
                        ) error(UiStrings.get(context, R.string.save_import_original_blocked))
                        if (decoded != null && decoded.container && game != null) {
                            val expectedIdentity = GbaSaveIdentity.target(context, game)
                            // && binds tighter than ||. Codes are compared when both sides have
                            // one. Titles are compared only when the decoded code is blank and
                            // both titles are present.
                            if (decoded.code.isNotBlank() && expectedIdentity.code.isNotBlank() &&
                                decoded.code != expectedIdentity.code ||
                                decoded.code.isBlank() && decoded.title.isNotBlank() &&
                                expectedIdentity.title.isNotBlank() &&
                                decoded.title != expectedIdentity.title
                            ) error(UiStrings.get(context, R.string.save_identity_mismatch))
                        }
                    }
                    val stored = protectOriginal(target, record.bytes, writes)
                    // Only a previous SAV without issues supplies bytes, letting retainClock carry
                    // its clock into the new image. A new slot or a faulty previous passes null.
                    val previousBytes = if (target.kind == SaveManagementModel.Kind.SAV) {
                        change.previous
                            ?.takeIf { it.kind == SaveManagementModel.Kind.SAV && it.issue.isEmpty() }
                            ?.let { read(it, limits.getValue(it.path)) }
                            ?.bytes
                    } else null
                    val data = if (target.kind == SaveManagementModel.Kind.SAV)
                        GbaSaveImage.retainClock(previousBytes, record.bytes)
                    else record.bytes
                    // With no previous entry this is a new placement, and any existing file at its
                    // paths stops the apply rather than being overwritten.
                    if (change.previous == null) {
                        check(targetPaths.none { file(it).exists() }) {
                            "\u8fd9\u4e2a\u4f4d\u7f6e\u5df2\u6709\u5b58\u6863\u6216\u6b8b\u7559\u8bb0\u5f55\uff0c\u672a\u8986\u76d6\uff0c\u8bf7\u91cd\u65b0\u6838\u5bf9"
                        }
                    }
                    // Index 0 always holds the data; the rest depends on kind. App states add
                    // JSON, and manual ones also a time and preview. SAV adds a manifest and name
                    // metadata, and other kinds add metadata.
                    writes[targetPaths[0]] = data
                    if (target.app) {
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
                        val ref = state.copy(
                            id = UUID.randomUUID().toString(),
                            kind = if (target.kind == SaveManagementModel.Kind.AUTO) SaveAssetKind.AUTO_STATE
                            else SaveAssetKind.MANUAL_STATE,
                            game = target.game,
                            time = target.time,
                            size = record.bytes.size,
                            content = target.content,
                            slot = target.number.takeIf { target.kind == SaveManagementModel.Kind.MANUAL }
                        )
                        val json = JSONObject(String(stateJson(ref), Charsets.UTF_8))
                        json.put("managementSource", target.source)
                        json.put("displayTimeOrigin", target.timeOrigin.name)
                        json.put("displayName", target.displayName)
                        json.put("displaySource", target.originLocation)
                        writes[targetPaths[1]] = json.toString().toByteArray(Charsets.UTF_8)
                        if (target.kind == SaveManagementModel.Kind.MANUAL) {
                            writes[targetPaths[2]] = target.time.toString().toByteArray(Charsets.UTF_8)
                            writes[targetPaths[3]] = record.preview
                        }
                    } else if (target.kind == SaveManagementModel.Kind.SAV) {
                        writes[targetPaths[1]] = SaveRamManifestPolicy.encode(
                            SaveRamManifestPolicy.create(
                                target.game,
                                data,
                                if (target.timeOrigin == SaveTimeMetadata.Origin.CONTENT) target.time else 0L
                            )
                        )
                        // The digest comes from data, not record.bytes, because retainClock may
                        // have changed the bytes actually stored.
                        writes[targetPaths[2]] = SaveManagementJournal.encode(
                            SaveManagementArchive.nameMetadata(
                                stored.copy(content = SaveManagementJournal.digest(data))
                            )
                        )
                    } else {
                        writes[targetPaths[1]] = SaveManagementJournal.encode(SaveManagementArchive.metadata(stored))
                    }
                }
                val consume = change.consume
                if (consume != null) {
                    // consume names a recovery id. Its files are cleared only once that entry is
                    // found and still within the window.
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
        val entries = snapshot.entries.toMutableList()
        // Restores from recovery are left out of the projection, since their writes go to the
        // recovery area rather than a live destination.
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
            // Example: 4 manual saves before and 4 after passes, but 3 before and 4 after fails.
            if (after > 3 && after > before)
                error(UiResourceText.get(R.string.ui_manual_save_limit_reached_3, UiLanguage.CHINESE))
        }
        // File hashes are taken before the revision and guards are checked a second time. A change
        // landing after the first check then fails the revision check instead of being
        // overwritten.
        val hashes = writes.keys.associateWith { SaveManagementJournal.hash(file(it)) }
        check(currentSnapshot(scope, reads).revision == revision) {
            "\u5b58\u6863\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u91cd\u65b0\u6838\u5bf9"
        }
        for (game in affected) {
            val problem = guard(game)
            check(problem == null) { problem!! }
        }
        // Without a scope or read set, the writes commit directly. Otherwise the commit is
        // conditioned on the read hashes that are not being written, plus every digest gathered in
        // expected, matching storage at commit time.
        if (scope == null && reads.isEmpty()) {
            if (writes.isNotEmpty()) journal.commit(writes, hashes)
        } else {
            val retained = snapshot.readHashes.filterKeys { !writes.containsKey(it) }
            if (scope != null) check(expected.keys.none { writes.containsKey(it) })
            if (writes.isNotEmpty()) {
                journal.commit(writes, hashes) {
                    currentSnapshot(scope, reads).readHashes == retained + expected
                }
            }
        }
        // Owners are recorded only after the commit returns, so a failed check or commit registers
        // none.
        recoveryOwners.putAll(owners)
        return currentSnapshot(scope, reads)
    }
}
