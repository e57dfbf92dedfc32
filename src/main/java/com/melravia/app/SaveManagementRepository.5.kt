package com.melravia.app

import android.content.Context
import java.io.File
import java.io.IOException

class SaveManagementRepository(private val root: File) : SaveManagementModel.Storage {
    private var recoveryIndexReady = false
    private val recoveryOwners = mutableMapOf<String, SaveManagementModel.RecoveryScope>()
    private var catalogue: List<GameEntry> = emptyList()
    private val identityTargets = linkedMapOf<String, GbaSaveIdentity.Target>()

    companion object {
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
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
        // A game-scoped call drops only that game's cached identity target; an unscoped call
        // clears them all.
        if (gameScope == null) identityTargets.clear() else identityTargets.remove(gameScope)
        catalogue = dataCatalogue()
        val entries = mutableListOf<SaveManagementModel.Entry>()
        val digests = linkedMapOf<String, String>()
        val groups = linkedMapOf<String, MutableMap<String, String>>()
        // Revision group that remembered files are recorded under.
        var owner = ""
        fun record(path: String, digest: String) {
            digests[path] = digest
            groups.getOrPut(owner) { linkedMapOf() }[path] = digest
        }
        fun remember(file: File) {
            if (file.isFile) record(relative(file), streamHash(file))
        }
        fun included(kind: SaveManagementModel.Kind) = recoveryScope == null || recoveryScope.kind == kind
        catalogue.filter { item ->
            (gameScope == null || item.id == gameScope) &&
                (affectedGames.isEmpty() || item.id in affectedGames)
        }.forEach { item ->
            val directory = directory(item.id)
            // A game without a directory adds no entries but still gets catalogue-based revisions
            // below.
            if (!directory.isDirectory) return@forEach
            fun read(
                source: File,
                kind: SaveManagementModel.Kind,
                slot: Int = 0,
                base: String? = null,
                manifest: File? = null,
            ): SaveManagementModel.Entry {
                owner = SaveManagementModel.RecoveryScope(item.id, kind).key
                remember(source)
                manifest?.let { remember(it) }
                return SaveManagementModel.Entry(
                    archiveId = base ?: source.name,
                    game = item.id,
                    kind = kind,
                    slot = slot,
                    dataPath = relative(source),
                    size = source.length(),
                    content = streamHash(source),
                )
            }
            directory.resolve("game.sav").takeIf {
                included(SaveManagementModel.Kind.SAV) && it.isFile
            }?.also {
                entries += read(it, SaveManagementModel.Kind.SAV, manifest = directory.resolve("game.sav.json"))
            }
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
            directory.resolve("slots").listFiles().orEmpty()
                .filter { included(SaveManagementModel.Kind.MANUAL) && it.isFile && it.name.matches(Regex(".+\\.slot[0-9]+\\.state")) }
                .forEach { state ->
                    val match = Regex("(.+)\\.slot([0-9]+)\\.state").matchEntire(state.name)!!
                    val base = match.groupValues[1]
                    // The regex guarantees digits, but slot zero and numbers too large for Int are
                    // skipped.
                    val identifier = match.groupValues[2].toIntOrNull()?.takeIf { number -> number > 0 } ?: return@forEach
                    entries += read(
                        state,
                        SaveManagementModel.Kind.MANUAL,
                        identifier,
                        base,
                        directory.resolve("state-manifests/$base.slot$identifier.json"),
                    )
                    // These run after read(), so the preview and timestamp are grouped under this
                    // slot's MANUAL owner.
                    listOf(
                        directory.resolve("slots/$base.slot$identifier.png"),
                        directory.resolve("slots/$base.slot$identifier.timestamp"),
                    ).forEach { companion ->
                        remember(companion)
                    }
                }
            directory.resolve("managed-copies").listFiles().orEmpty()
                .filter { included(SaveManagementModel.Kind.SAV_COPY) && it.isFile && it.extension == "sav" }
                .forEach { copy ->
                    val version = copy.nameWithoutExtension.toIntOrNull()?.takeIf { number -> number > 0 } ?: return@forEach
                    entries += read(copy, SaveManagementModel.Kind.SAV_COPY, version)
                }
        }
        val removed = mutableListOf<SaveManagementModel.Removed>()
        val archives = root.resolve("save-management/recovery")
        // A recovery-scoped snapshot needs the archive index built by an earlier full snapshot,
        // with no game, recovery or affected-games scope; otherwise this throws
        // IllegalStateException.
        check(recoveryScope == null || recoveryIndexReady)
        // Only a full snapshot rebuilds the archive-to-scope index. Scoped calls reuse it, so
        // archives added since the last full snapshot stay unseen by recovery-scoped calls.
        if (recoveryScope == null && gameScope == null && affectedGames.isEmpty()) {
            recoveryOwners.clear()
            recoveryIndexReady = true
        }
        (recoveryScope?.let { wanted ->
            recoveryOwners.filterValues { it.key == wanted.key }.keys.map { archives.resolve(it) }
        } ?: archives.listFiles()?.toList().orEmpty()).filter(File::isDirectory).forEach { archive ->
            val manifest = archive.resolve("entry.properties")
            val data = archive.resolve("data")
            // Archives missing either file are neither listed nor digested.
            if (!manifest.isFile || !data.isFile) return@forEach
            // Any failure for one archive, such as a missing removedAt or a failed require, drops
            // only that archive from the removed list. Files remembered before the failure keep
            // their digests.
            runCatching {
                // The manifest read is capped at 1,048,576 bytes (1 MiB).
                val properties = SaveManagementJournal.properties(readLimited(file(relative(manifest)), 1_048_576))
                val game = properties.getProperty("game")
                if ((gameScope != null && game != gameScope) ||
                    (affectedGames.isNotEmpty() && game !in affectedGames)
                ) return@forEach
                // An unparsable manifest is still digested in a full snapshot, under the archive's
                // own name. Changes to broken archives therefore still change the revisions.
                val entry = runCatching { SaveManagementArchive.entry(properties) }.getOrElse {
                    if (recoveryScope == null) {
                        owner = archive.name
                        remember(manifest)
                        remember(data)
                        remember(archive.resolve("preview.png"))
                    }
                    return@forEach
                }
                // The owner is recorded before the kind filter, so the index covers every parsable
                // archive.
                if (recoveryScope == null) {
                    recoveryOwners[archive.name] = SaveManagementModel.RecoveryScope(entry.game, entry.kind)
                }
                if (included(entry.kind)) {
                    owner = SaveManagementModel.RecoveryScope(entry.game, entry.kind).key
                    remember(manifest)
                    remember(data)
                    remember(archive.resolve("preview.png"))
                    val normalized = entry.copy(
                        archiveId = archive.name,
                        dataPath = relative(data),
                        // App saves keep their recorded identity; others are identified from the archived data.
                        content = if (entry.app) entry.content
                            else SaveContentIdentity.of(readLimited(file(relative(data)), 131_088)),
                    )
                    // The archived data must match the recorded size and content hash, or the
                    // archive is not listed as removed.
                    require(normalized.size == data.length() && normalized.content == streamHash(file(relative(data))))
                    removed += SaveManagementModel.Removed(
                        entry = normalized,
                        reason = properties.getProperty("reason", "被替换"),
                        removedAt = properties.getProperty("removedAt").toLong(),
                    )
                }
            }
        }
        val affectedCatalog = catalogue.filter { item ->
            (gameScope == null || item.id == gameScope) &&
                (affectedGames.isEmpty() || item.id in affectedGames)
        }
        val revisions = linkedMapOf<String, String>()
        affectedCatalog.forEach { item ->
            listOf(
                SaveManagementModel.Kind.SAV,
                SaveManagementModel.Kind.MANUAL,
                SaveManagementModel.Kind.AUTO,
            ).filter { kind -> included(kind) }.forEach { kind ->
                val key = SaveManagementModel.RecoveryScope(item.id, kind).key
                // The catalogue id, sha256 and title are folded in, so a retitled or changed game
                // changes its revisions even with no save files.
                val base = buildString {
                    append(item.id).append(':').append(item.sha256).append(':').append(item.displayTitle)
                }
                // Paths are sorted so directory listing order never changes the digest.
                revisions[key] = SaveManagementJournal.digest(
                    (base + groups[key].orEmpty().toSortedMap()
                        .entries.joinToString("\n") { "${it.key}:${it.value}" })
                        .toByteArray(Charsets.UTF_8),
                )
            }
        }
        // Groups outside the catalogue kinds, such as SAV_COPY or broken archives keyed by name,
        // are digested with their own key as the prefix.
        groups.filterKeys { it !in revisions }.forEach { (key, files) ->
            revisions[key] = SaveManagementJournal.digest(
                (key + files.toSortedMap()
                    .entries.joinToString("\n") { "${it.key}:${it.value}" })
                    .toByteArray(Charsets.UTF_8),
            )
        }
        val structure = affectedCatalog.joinToString("\n") {
            it.id + ":" + it.sha256 + ":" + it.displayTitle
        }
        val revision = when {
            recoveryScope != null -> revisions[recoveryScope.key].orEmpty()
            affectedGames.isNotEmpty() -> SaveManagementModel.combinedRevision(
                revisions.filterKeys { key -> key in SaveManagementModel.gameScopeKeys(affectedGames) },
            )
            else -> SaveManagementModel.combinedRevision(revisions)
        }
        return SaveManagementModel.Snapshot(entries, removed, revision, revisions, recoveryScope, digests, SaveManagementJournal.digest(structure.toByteArray(Charsets.UTF_8)), affectedGames)
    }
}
