package com.melravia.app

import android.content.Context
import java.io.IOException
import java.io.OutputStream

class SaveManagementRepository(
    private val context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
    private var catalogue: List<GameEntry>,
    private val model: SaveManagementModel
) : SaveManagementModel.Storage {
    companion object {
        /**
         * Recovers an interrupted save mutation.
         */
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
        private fun currentSnapshot(
            scope: SaveManagementModel.RecoveryScope?,
            repository: SaveManagementRepository,
            games: Set<String>
        ) = scope?.let(repository::recoverySnapshot) ?: games.takeIf(Set<String>::isNotEmpty)
            ?.let(repository::snapshotGames)
            ?: repository.snapshot()

        // Fails when the saves read earlier no longer match what is on disk.
        private fun validateSources(
            expected: SaveManagementModel.Snapshot,
            readHashes: Map<String, String>,
            currentHashes: Map<String, String>,
            scope: SaveManagementModel.RecoveryScope?,
            chosen: List<SaveManagementModel.Change>,
            repository: SaveManagementRepository,
            games: Set<String>,
            imported: Map<String, ByteArray>,
        ) {
            // A recovery scope takes precedence, then a non-empty game set, and only then the full
            // snapshot.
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
            // The quarantine check applies only to recovery.
            scope ?: return
            val quarantined = chosen.mapNotNull(SaveManagementModel.Change::target)
            // Each quarantined target must match a removed entry whose removal time is not in the
            // future and under 2,592,000,000 ms (30 × 86,400,000) old, or the whole change fails.
            for (target in quarantined) {
                val removed = current.removed.firstOrNull { removed -> removed.entry.path == target.path }
                // Removed saves stay restorable for 30 days.
                if (removed != null && repository.clock() - removed.at in 0L until 2_592_000_000L)
                    continue
                error(UiStrings.get(repository.context, R.string.ui_saves_have_changed_go_back_and_select_again))
            }
        }
    }
    private val identityTargets = mutableMapOf<String, GbaSaveIdentity.Target>()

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
            check(selected.size == ids.size)
            // A raw file is written only for a single SAV or SAV_COPY entry. Any other selection
            // becomes an archive even when single is true.
            if (single
                && selected.size == 1
                && selected.single().kind in setOf(
                    SaveManagementModel.Kind.SAV,
                    SaveManagementModel.Kind.SAV_COPY
                )
            ) {
                // Only this branch closes the output stream here.
                output.use { destination ->
                    destination.write(GbaSaveImage.portable(read(selected.single()).bytes))
                    destination.flush()
                }
            } else SaveManagementArchive.encodeEntries(
                selected,
                output,
                ::read
            )
            // Checked again after writing, so a save that changed during the copy makes the export
            // fail.
            check(snapshot().revision == proof.revision) {
                UiStrings.get(context, R.string.save_export_source_changed)
            }
        }
    }

    private fun migrationTarget(game: GameEntry, bytes: ByteArray): GbaSaveIdentity.Target {
        val trusted = GbaSaveIdentity.identify(bytes)
        val code = game.gameCode.orEmpty()
        // ROM metadata is used only when a game code and ROM title exist, unless the save was
        // identified and the code starts with "BZM".
        if (code.isNotEmpty() && !game.romTitle.isNullOrBlank() && (trusted == null || !code.startsWith("BZM"))) {
            return GbaSaveIdentity.Target(code, null, game.romTitle.orEmpty())
        }
        // Resolved once per game id and reused for this repository's lifetime.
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

    private fun decodeMigration(bytes: ByteArray) = try {
        SaveMigrationFormat.decode(bytes)
    } catch (problem: IllegalArgumentException) {
        // Any other IllegalArgumentException is reported as an unsupported format.
        error(
            UiStrings.get(
                context,
                if (problem.message == "SAVE_CONTAINER_DAMAGED") R.string.save_identity_damaged else R.string.save_migration_format_unsupported
            )
        )
    }
}
