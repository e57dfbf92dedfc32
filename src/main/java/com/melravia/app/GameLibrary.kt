/*
 * Keeps the game library as JSON arrays in a preferences store: "games" holds active entries and
 * "removedGames" holds entries taken out of the library, next to a set of excluded SHA-256 hashes,
 * a last-played id and a saved display order. Each mutator runs inside transaction, reads the
 * current list through all(), replaces the matching entry with a modified copy and writes the
 * whole list back through save, which serializes every field and either commits or applies.
 * readGames turns a key's stored string back into GameEntry objects, sets display names for the
 * current UI language, and caches the result per key. The top-level extensions convert cover
 * candidates and string lists between JSON and Kotlin.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GameLibrary(private val context: Context) {
    /**
     * A cached parse is reused only while both the raw stored string and the UI language still
     * match, so any write that changes the string, or a language switch, forces a fresh parse.
     */
    private data class CachedGames(val stored: String, val language: UiLanguage, val games: List<GameEntry>)
    private val prefs = LibraryStatePreferences(context, "library")
    /**
     * Loaded lazily, so name data is read only when a record first needs a display name.
     */
    private val names by lazy { GameNameData.load(context) }
    /**
     * Keyed by preference key ("games" or "removedGames"), so the two lists are cached
     * independently.
     */
    private val parsed = ConcurrentHashMap<String, CachedGames>()

    fun all(): List<GameEntry> = readGames("games")

    /**
     * Starts from newest-added first and lets LibraryOrderPolicy combine that with the saved id
     * order; an unreadable saved order is treated as empty, and ids the policy returns that are no
     * longer in the library are dropped by mapNotNull.
     */
    fun inDisplayOrder(): List<GameEntry> {
        val games = all().sortedByDescending { it.addedAt }
        val saved = prefs.getString(KEY_DISPLAY_ORDER, null)?.let {
            runCatching { JSONArray(it).toStrings() }.getOrDefault(emptyList())
        }.orEmpty()
        val byId = games.associateBy { it.id }
        return LibraryOrderPolicy.ordered(games.map { it.id }, saved).mapNotNull(byId::get)
    }

    /**
     * Writes only when the move actually changed the order; if the commit returns false, check
     * throws IllegalStateException.
     */
    fun moveInDisplayOrder(source: String, target: String) = transaction {
        val ids = inDisplayOrder().map { it.id }
        val updated = LibraryOrderPolicy.move(ids, source, target)
        check(updated == ids || prefs.edit().putString(KEY_DISPLAY_ORDER, JSONArray(updated).toString()).commit())
    }
    /**
     * The block is empty, so the only effect is whatever LibraryStatePreferences.transaction does
     * around a block.
     */
    fun flushImportCheckpoint() = transaction { }
    fun removedGames(): List<GameEntry> = removedGamesFor(all())
    /**
     * restoreRemoved puts an entry back into "games" without deleting it from "removedGames", so
     * this id filter is what hides restored entries from the removed list.
     */
    internal fun removedGamesFor(active: List<GameEntry>): List<GameEntry> {
        val activeIds = active.mapTo(HashSet()) { it.id }
        return readGames("removedGames").filterNot { it.id in activeIds }
    }

    /**
     * An absent key returns an empty list without touching the cache.
     */
    private fun readGames(key: String): List<GameEntry> {
        val stored = prefs.getString(key, null) ?: return emptyList()
        // The language is read on every call so that a language change invalidates the cached
        // parse below.
        val language = AppSettingsStore(context).uiLanguage()
        parsed[key]?.takeIf { it.stored == stored && it.language == language }?.let { return it.games }
        val games = runCatching {
            val array = JSONArray(stored)
            List(array.length()) { index ->
                val json = array.getJSONObject(index)
                // id and title use getString, so a record missing either fails the whole parse;
                // optional strings come back as "" when absent and blank becomes null, which
                // mirrors save writing null as "". Unknown identityMatch names become null, focus
                // values are clamped to 0..1 with 0.5 as the default, and addedAt falls back to
                // lastPlayedAt and then to 0.
                GameEntry(
                    id = json.getString("id"),
                    title = json.getString("title"),
                    platform = json.optString("platform", GBA_PLATFORM),
                    romUri = json.optString("uri").takeIf { it.isNotBlank() },
                    sha256 = json.optString("sha256").takeIf { it.isNotBlank() },
                    sha1 = json.optString("sha1").takeIf { it.isNotBlank() },
                    fileSize = json.optLong("fileSize", 0),
                    managed = json.optBoolean("managed", false),
                    sourceTitle = json.optString("sourceTitle").takeIf { it.isNotBlank() } ?: json.getString("title"),
                    titleOverride = json.optString("titleOverride").takeIf { it.isNotBlank() },
                    importDefaultTitle = json.optString("importDefaultTitle").takeIf { it.isNotBlank() },
                    nameSuggestion = json.optString("nameSuggestion").takeIf { it.isNotBlank() },
                    curatedTitle = json.optString("curatedTitle").takeIf { it.isNotBlank() },
                    curatedTitleLocale = json.optString("curatedTitleLocale").takeIf { it.isNotBlank() },
                    curatedTitleSourceRef = json.optString("curatedTitleSourceRef").takeIf { it.isNotBlank() },
                    curatedTitleCatalogVersion = json.optString("curatedTitleCatalogVersion").takeIf { it.isNotBlank() },
                    gameCode = json.optString("gameCode").takeIf { it.isNotBlank() },
                    romTitle = json.optString("romTitle").takeIf { it.isNotBlank() },
                    romVersion = json.optInt("romVersion", 0),
                    headerValid = json.optBoolean("headerValid", false),
                    romCrc32 = json.optString("romCrc32").takeIf { it.isNotBlank() },
                    databaseTitle = json.optString("databaseTitle").takeIf { it.isNotBlank() },
                    databaseRegion = json.optString("databaseRegion").takeIf { it.isNotBlank() },
                    identityMatch = json.optString("identityMatch").takeIf { it.isNotBlank() }?.let { runCatching { GameIdentityMatch.valueOf(it) }.getOrNull() },
                    identityCatalogVersion = json.optString("identityCatalogVersion").takeIf { it.isNotBlank() },
                    coverCandidates = json.optJSONArray("coverCandidates").toCoverCandidates(),
                    selectedCoverCandidateId = json.optString("selectedCoverCandidateId").takeIf { it.isNotBlank() },
                    customCoverPath = json.optString("customCoverPath").takeIf { it.isNotBlank() },
                    coverOrigin = json.optString("coverOrigin").takeIf { it.isNotBlank() }
                        ?.let { runCatching { CoverOrigin.valueOf(it) }.getOrNull() }
                        ?: if (json.optString("customCoverPath").isBlank()) {
                            // A missing or unrecognized coverOrigin is derived from the path
                            // instead: no custom cover path gives no origin, while a stored path
                            // is treated as a local cover.
                            null
                        } else {
                            CoverOrigin.LOCAL
                        },
                    coverFocusX = json.optDouble("coverFocusX", 0.5).toFloat().coerceIn(0f, 1f),
                    coverFocusY = json.optDouble("coverFocusY", 0.5).toFloat().coerceIn(0f, 1f),
                    favorite = json.optBoolean("favorite", false),
                    addedAt = json.optLong("addedAt", json.optLong("lastPlayedAt", 0)),
                    lastPlayedAt = json.optLong("lastPlayedAt", 0)
                ).let {
                    // Entries that already hold an import default title keep their stored names
                    // and are only tagged with the language; all others go through names.present
                    // for that language.
                    if (it.importDefaultTitle != null) {
                        it.copy(nameLanguage = language)
                    } else {
                        names.present(it, language)
                    }
                }
            }
        }.getOrElse {
            // Any failure while parsing or naming becomes this exception; the stored string is
            // left untouched and the cache is not updated.
            throw IllegalStateException("游戏库记录损坏，已保留原数据，请勿清空应用数据", it)
        }
        parsed[key] = CachedGames(stored, language, games)
        return games
    }

    /**
     * Builds a managed entry without saving it; the result is meant to be passed to
     * addPreparedManaged.
     */
    fun prepareManagedImport(
        path: String,
        title: String,
        hash: String,
        size: Long,
        id: String,
        metadata: GbaRomMetadata,
        database: GbaDatabaseIdentity,
        choice: ImportNameChoice?
    ): GameEntry {
        val sourceTitle = GameTitlePolicy.sourceTitle(title)
        val entry = identityFields(
            GameEntry(id, sourceTitle, GBA_PLATFORM, Uri.fromFile(File(path)).toString(),
                hash, fileSize = size, managed = true, sourceTitle = sourceTitle,
                addedAt = System.currentTimeMillis()),
            metadata, database)
        // Without a choice, no import default title is set and the entry is presented through the
        // normal naming path.
        if (choice == null) {
            return names.present(entry, AppSettingsStore(context).uiLanguage())
        }
        // KEEP keeps the source title without a suggestion unless the database match is CRC_EXACT;
        // in that case, and for every other mode, names.prepareImportName decides the title.
        val defaultName = if (choice.mode == ImportNameMode.KEEP &&
                database.match != GameIdentityMatch.CRC_EXACT) {
            PreparedImportName(sourceTitle, null)
        } else {
            names.prepareImportName(entry, choice)
        }
        return entry.copy(
            importDefaultTitle = defaultName.title, nameSuggestion = defaultName.suggestion,
            nameLanguage = AppSettingsStore(context).uiLanguage())
    }

    /**
     * require throws IllegalArgumentException for unmanaged or hashless entries. An existing entry
     * with the same hash, compared case-insensitively, is returned in place of adding a duplicate,
     * and check throws if the id is already taken.
     */
    fun addPreparedManaged(game: GameEntry): GameEntry = transaction {
        require(game.managed && game.sha256 != null)
        val currentGames = all()
        currentGames.firstOrNull { it.sha256.equals(game.sha256, true) }?.let { return@transaction it }
        check(currentGames.none { it.id == game.id })
        // Appearance state is initialized before the list is saved.
        CartridgeAppearanceStore(context).initializeForImport(game.id)
        // New entries go to the front, matching the newest-first base order used by
        // inDisplayOrder.
        save(listOf(game) + currentGames)
        // Takes the hash back out of the excluded set, so isExcludedHash reports false for it
        // afterwards.
        clearExcludedHash(game.sha256)
        game
    }

    /**
     * The previous cover choice survives only if its id is still among the new candidates;
     * otherwise selectedCoverCandidateId becomes null and title and region come from the database
     * identity itself.
     */
    private fun identityFields(
        game: GameEntry,
        identity: GbaRomMetadata,
        databaseIdentity: GbaDatabaseIdentity
    ): GameEntry {
        val selectedCover = databaseIdentity.coverCandidates
            .firstOrNull { it.stableId == game.selectedCoverCandidateId }
        return game.copy(
            sha1 = identity.sha1, gameCode = identity.gameCode, romTitle = identity.internalTitle,
            romVersion = identity.version, headerValid = identity.headerValid,
            romCrc32 = identity.crc32,
            curatedTitle = databaseIdentity.curatedTitle?.title,
            curatedTitleLocale = databaseIdentity.curatedTitle?.locale,
            curatedTitleSourceRef = databaseIdentity.curatedTitle?.sourceRef,
            curatedTitleCatalogVersion = databaseIdentity.curatedTitleCatalogVersion,
            databaseTitle = (selectedCover?.canonicalTitle ?: databaseIdentity.title),
            databaseRegion = (selectedCover?.region ?: databaseIdentity.region),
            identityMatch = databaseIdentity.match, identityCatalogVersion = databaseIdentity.catalogVersion,
            coverCandidates = databaseIdentity.coverCandidates,
            selectedCoverCandidateId = selectedCover?.stableId)
    }

    /**
     * External entries get a random id and no hash, so no duplicate check is possible and
     * availability reports them as EXTERNAL.
     */
    fun add(uri: Uri, title: String): GameEntry = transaction {
        val now = System.currentTimeMillis()
        val sourceTitle = GameTitlePolicy.sourceTitle(title)
        val entry = GameEntry("game-${UUID.randomUUID()}", sourceTitle, GBA_PLATFORM, uri.toString(),
            sourceTitle = sourceTitle, addedAt = now)
        // save is called with its defaults here, so the write is applied asynchronously rather
        // than committed.
        all().toMutableList().apply {
            add(0, entry)
            CartridgeAppearanceStore(context).initializeForImport(entry.id)
            save(this)
        }
        entry
    }

    /**
     * Deduplicates by hash before creating anything; the default id is random unless the caller
     * supplies one.
     */
    fun addManaged(
        path: String,
        title: String,
        platform: String,
        sha256: String,
        fileSize: Long,
        gameId: String = "game-${UUID.randomUUID()}"
    ): GameEntry = transaction {
        findByHash(sha256)?.let { return@transaction it }
        val now = System.currentTimeMillis()
        val sourceTitle = GameTitlePolicy.sourceTitle(title)
        val entry = GameEntry(gameId, sourceTitle, platform,
            Uri.fromFile(File(path)).toString(), sha256, fileSize = fileSize, managed = true,
            sourceTitle = sourceTitle, addedAt = now)
        all().toMutableList().apply {
            add(0, entry)
            CartridgeAppearanceStore(context).initializeForImport(entry.id)
            save(this)
            clearExcludedHash(sha256)
        }
        entry
    }

    /**
     * The match ignores case, and entries with a null sha256 never match a non-null argument.
     */
    fun findByHash(sha256: String): GameEntry? = all().firstOrNull { it.sha256.equals(sha256, true) }

    fun findById(id: String): GameEntry? = all().firstOrNull { it.id == id }

    /**
     * A managed entry counts as available only if its URI path is an existing file whose length
     * equals fileSize; a stored size of 0 or less skips the length check. For example, a stored
     * size of 16777216 with a file of 16777215 bytes gives MISSING.
     */
    fun availability(game: GameEntry): RomAvailability {
        if (!game.managed) return RomAvailability.EXTERNAL
        // A null romUri or a URI without a path component yields no file, and therefore MISSING.
        val file = game.romUri?.let { Uri.parse(it).path }?.let { File(it) }
        return if (file?.isFile == true && (game.fileSize <= 0L || file.length() == game.fileSize)) {
            RomAvailability.AVAILABLE
        } else {
            RomAvailability.MISSING
        }
    }

    /**
     * Returns how many entries lost their cover reference; each one has its cover fields reset and
     * is queued for re-matching, and the list is saved only when at least one entry changed.
     */
    fun clearMissingCoverReferences(): Int = transaction {
        var cleared = 0
        val updated = all().map { game ->
            val path = game.customCoverPath ?: return@map game
            if (CoverStorage.isUsable(path)) return@map game
            cleared += 1
            // The queue entry is written before the list itself is saved.
            CoverFlowStore(context).put(game.id, CoverFlowResult(CoverFlowState.QUEUED,
                "原封面文件失效，请重新匹配或上传本地封面"))
            game.copy(customCoverPath = null, coverOrigin = null,
                coverFocusX = 0.5f, coverFocusY = 0.5f)
        }
        if (cleared > 0) save(updated)
        cleared
    }

    /**
     * Hashes are compared ignoring case, matching how they are stored lower-cased elsewhere.
     */
    fun isExcludedHash(sha256: String): Boolean = excludedHashes().any { it.equals(sha256, true) }

    /**
     * The list is saved before the missing-id check, so an unknown id still rewrites the unchanged
     * list and then throws.
     */
    fun updateIdentity(
        id: String,
        metadata: GbaRomMetadata,
        database: GbaDatabaseIdentity
    ): GameEntry = transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            // Applies the same naming rule as readGames: entries with an import default title keep
            // their names, and all others are re-presented.
            identityFields(game, metadata, database).let {
                val language = AppSettingsStore(context).uiLanguage()
                val preserved = if (it.importDefaultTitle != null) {
                    it.copy(nameLanguage = language)
                } else names.present(it, language)
                preserved.also { game -> updatedGame = game }
            }
        }
        save(updated); updatedGame ?: error("找不到需要识别的游戏")
    }

    /**
     * The candidate is looked up again by stableId among those CoverCandidateResolver currently
     * offers for the game, so the stored values come from the current candidate rather than from
     * the caller's copy.
     */
    fun selectCoverCandidate(id: String, candidate: CoverCandidate): GameEntry = transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            val current = CoverCandidateResolver.candidatesFor(game)
                .firstOrNull { it.stableId == candidate.stableId }
                ?: error("所选封面候选已失效")
            game.copy(databaseTitle = current.canonicalTitle,
                databaseRegion = current.region,
                selectedCoverCandidateId = current.stableId).also { updatedGame = it }
        }
        save(updated); updatedGame ?: error("找不到需要选择封面的游戏")
    }

    /**
     * Refused with a resource message while LocalCoverBatchStore reports that it blocks other
     * writes.
     */
    internal fun setCustomCover(id: String, path: String?, origin: CoverOrigin? = null): GameEntry = transaction {
        if (LocalCoverBatchStore(context).blocksOtherWrites()) error(UiStrings.get(context, R.string.cb_busy))
        writeCustomCover(id, path, origin)
    }

    /**
     * The origin is null when the path is cleared, otherwise the given origin or LOCAL, and the
     * focus is re-centered on every change. The write is always committed, and batch writes also
     * refresh the parse cache directly.
     */
    private fun writeCustomCover(
        gameId: String,
        path: String?,
        origin: CoverOrigin?,
        isBatch: Boolean = false
    ): GameEntry = transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != gameId) return@map game
            game.copy(customCoverPath = path,
                coverOrigin = when {
                    path == null -> null
                    origin != null -> origin
                    else -> CoverOrigin.LOCAL
                },
                coverFocusX = 0.5f, coverFocusY = 0.5f).also { updatedGame = it }
        }
        // durable makes save commit and throw on failure, so the cover-flow status below is
        // recorded only after a successful write.
        save(updated, durable = true, cacheBatchSnapshot = isBatch)
        CoverFlowStore(context).put(gameId, CoverFlowResult(
            if (path == null) CoverFlowState.QUEUED else CoverFlowState.COMPLETE,
            if (path == null) "等待重新匹配" else "封面已保存"))
        updatedGame ?: error("找不到需要更新封面的游戏")
    }

    /**
     * A guard against stale downloads: nothing is written unless the current record still has the
     * same hash, cover path, focus and selected candidate as the snapshot taken when the download
     * began. For example, if the user changed the focus in the meantime, this returns false.
     */
    fun applyDownloadedCover(expected: GameEntry, candidate: CoverCandidate, path: String): Boolean = transaction {
        if (LocalCoverBatchStore(context).blocksOtherWrites()) return@transaction false
        val current = findById(expected.id) ?: return@transaction false
        val sameVersion = current.sha256 == expected.sha256 &&
            current.customCoverPath == expected.customCoverPath &&
            current.coverFocusX == expected.coverFocusX &&
            current.coverFocusY == expected.coverFocusY &&
            current.selectedCoverCandidateId == candidate.stableId
        if (!sameVersion) return@transaction false
        // Goes through setCustomCover, which checks the batch block a second time before writing.
        setCustomCover(current.id, path, CoverOrigin.ONLINE)
        true
    }

    /**
     * Unlike setCustomCover, this path is not stopped by the batch block. It writes only if the
     * record still matches the target, the current cover is unusable, and the new file is usable
     * and sits directly in filesDir/covers/GBA after canonicalization. For example,
     * covers/GBA/sub/a.png fails because its parent is sub.
     */
    fun applyLocalBatchCover(expected: LocalCoverTarget, path: String): Boolean = transaction {
        val current = findById(expected.id) ?: return@transaction false
        val matches = current.sha256 == expected.identity && current.romUri == expected.uri &&
            current.gameCode == expected.code &&
            current.customCoverPath == expected.previousCover &&
            !CoverStorage.isUsable(current.customCoverPath) &&
            File(path).canonicalFile.parentFile == File(context.filesDir, "covers/GBA").canonicalFile &&
            CoverStorage.isUsable(path)
        // Passes isBatch so that save also caches the written list.
        if (matches) writeCustomCover(current.id, path, CoverOrigin.LOCAL, true)
        matches
    }

    /**
     * Out-of-range focus values are clamped, so 1.4 is stored as 1.0 and -0.2 as 0.0.
     */
    fun setCoverFocus(id: String, focusX: Float, focusY: Float): GameEntry = transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            game.copy(coverFocusX = focusX.coerceIn(0f, 1f),
                coverFocusY = focusY.coerceIn(0f, 1f)).also { updatedGame = it }
        }
        save(updated); updatedGame ?: error("找不到需要调整封面的游戏")
    }

    /**
     * Turns an entry into a managed one in place, keeping its id; the title is reset to the new
     * source title.
     */
    fun migrateToManaged(
        id: String,
        path: String,
        title: String,
        platform: String,
        sha256: String,
        fileSize: Long
    ): GameEntry = transaction {
        val sourceTitle = GameTitlePolicy.sourceTitle(title)
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            // An existing sourceTitle is kept, so the first recorded source name survives
            // migration.
            val originalTitle = game.sourceTitle ?: sourceTitle
            game.copy(title = sourceTitle, platform = platform,
                romUri = Uri.fromFile(File(path)).toString(), managed = true,
                sha256 = sha256, fileSize = fileSize, sourceTitle = originalTitle).also {
                updatedGame = it
            }
        }
        // The list is saved before the excluded hash is cleared, and each uses its own preferences
        // edit.
        save(updated); clearExcludedHash(sha256)
        updatedGame ?: error("找不到需要迁移的游戏")
    }

    /**
     * Only location, hash, size and the managed flag change; titles, identity and cover fields
     * stay as they are.
     */
    fun relinkManaged(id: String, path: String, sha256: String, fileSize: Long): GameEntry =
        transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            game.copy(romUri = Uri.fromFile(File(path)).toString(),
                sha256 = sha256, fileSize = fileSize, managed = true).also { updatedGame = it }
        }
        save(updated); clearExcludedHash(sha256)
        updatedGame ?: error("找不到需要重新关联的游戏")
    }

    /**
     * The value is normalized by GameTitlePolicy before it is stored.
     */
    fun setTitleOverride(id: String, value: String) = updateTitleOverride(
        id,
        GameTitlePolicy.titleOverride(value)
    )

    /**
     * Clearing the override with null lets the entry fall back to its other title fields.
     */
    fun restoreDefaultTitle(id: String) = updateTitleOverride(id, null)

    /**
     * Any pending name suggestion is cleared together with the override, and the session's
     * suggestions are refreshed from the full saved list.
     */
    private fun updateTitleOverride(id: String, value: String?): GameEntry = transaction {
        var updatedGame: GameEntry? = null
        val updated = all().map { game ->
            if (game.id != id) return@map game
            game.copy(titleOverride = value, nameSuggestion = null).also { updatedGame = it }
        }
        save(updated)
        AppFeedback.session.refreshNameSuggestions(context, updated)
        updatedGame ?: error("找不到需要重命名的游戏")
    }

    /**
     * Applies the same KEEP rule as prepareManagedImport, but uses the stored identityMatch;
     * nothing is saved here.
     */
    internal fun prepareReimportName(
        game: GameEntry,
        title: String,
        choice: ImportNameChoice
    ): GameEntry {
        val sourceTitle = GameTitlePolicy.sourceTitle(title)
        val entry = game.copy(sourceTitle = sourceTitle)
        val defaultName = if (choice.mode == ImportNameMode.KEEP &&
                game.identityMatch != GameIdentityMatch.CRC_EXACT) {
            PreparedImportName(sourceTitle, null)
        } else names.prepareImportName(entry, choice)
        return entry.copy(importDefaultTitle = defaultName.title,
            nameSuggestion = defaultName.suggestion)
    }

    /**
     * Refuses to write if the stored record's hash or URI differs from the prepared copy, so a
     * name prepared for an older identity is never applied; otherwise ImportDefaultNamePolicy
     * merges the two, and the list is committed only if the result differs.
     */
    internal fun applyImportedName(prepared: GameEntry): GameEntry = transaction {
        val current = all()
        val original = current.firstOrNull { it.id == prepared.id }
        if (original == null || original.sha256 != prepared.sha256 || original.romUri != prepared.romUri)
            error(UiStrings.get(context, R.string.message_the_original_game_identity_changed_nothing_was_overwritten))
        val updatedGame = ImportDefaultNamePolicy.apply(original, prepared)
        if (updatedGame != original) {
            save(current.map { if (it.id == updatedGame.id) updatedGame else it }, durable = true)
        }
        updatedGame
    }

    /**
     * requireNotNull throws IllegalArgumentException for an unknown id. The record is read outside
     * a transaction, and applyImportedName checks its identity again before writing.
     */
    fun fixImportName(id: String, choice: ImportNameChoice): GameEntry {
        val previous = requireNotNull(findById(id))
        return applyImportedName(prepareReimportName(
            previous, previous.sourceTitle ?: previous.title, choice))
    }

    /**
     * Committed durably; an unknown id leaves the list unchanged but still rewrites it.
     */
    fun dismissNameSuggestion(id: String) = transaction {
        val updated = all().map { if (it.id == id) it.copy(nameSuggestion = null) else it }
        save(updated, durable = true)
    }

    fun lastPlayedGameId(): String? = prefs.getString(KEY_LAST_PLAYED_GAME_ID, null)

    /**
     * Unknown ids return without writing anything; the last-played id is applied only after the
     * list has been saved.
     */
    fun markPlayed(id: String) = transaction {
        val currentGames = all()
        if (currentGames.none { it.id == id }) return@transaction
        val updated = currentGames.map {
            if (it.id != id) {
                return@map it
            }
            it.copy(lastPlayedAt = System.currentTimeMillis())
        }
        save(updated)
        prefs.edit().putString(KEY_LAST_PLAYED_GAME_ID, id).apply()
    }

    /**
     * The removed record is committed first, with its hash added to the excluded set in the same
     * edit. If that commit fails, check throws before the game leaves the active list, so the
     * entry is never dropped from both lists. An older removed record with the same id is replaced
     * and the new one goes to the end.
     */
    fun removeFromLibrary(id: String): GameEntry? = transaction {
        val currentGames = all()
        val removed = currentGames.firstOrNull { it.id == id }
            ?: return@transaction null
        val newRemoved = readGames("removedGames").filterNot { it.id == id } + removed
        save(newRemoved, key = "removedGames", excludedHash = removed.sha256)
        save(currentGames.filterNot { it.id == id }, durable = true)
        // Forgets the last-played id only when it pointed at the removed game.
        if (lastPlayedGameId() == id) {
            prefs.edit().remove(KEY_LAST_PLAYED_GAME_ID).apply()
        }
        removed
    }

    /**
     * Checks run in order: a removed record with this id must exist, the hash must match it
     * according to RomReimportPolicy, and no active entry may already use the hash. Each check
     * fails without writing anything.
     */
    fun restoreRemoved(id: String, path: String, hash: String, size: Long): GameEntry = transaction {
        val removed = removedGames().firstOrNull { it.id == id }
            ?: error("已移除记录不存在，请重新选择")
        require(RomReimportPolicy.matches(removed.sha256, hash)) {
            "所选文件与已移除游戏不匹配，原记录未改变"
        }
        require(findByHash(hash) == null) {
            "相同 ROM 已关联其他游戏，未改变原存档关联"
        }
        val restored = removed.copy(
            romUri = Uri.fromFile(File(path)).toString(),
            sha256 = hash, fileSize = size, managed = true)
        // The restored entry goes to the front, and restoredHash removes the hash from the
        // excluded set in the same committed edit.
        save(listOf(restored) + all(), durable = true, restoredHash = hash)
        restored
    }

    /**
     * A missing set reads as empty.
     */
    private fun excludedHashes(): Set<String> =
        prefs.getStringSet("excludedHashes", emptySet()).orEmpty()

    private fun rememberExcludedHash(sha256: String) {
        val currentHashes = excludedHashes().toMutableSet()
        currentHashes.add(sha256.lowercase())
        prefs.edit().putStringSet("excludedHashes", currentHashes).apply()
    }

    /**
     * Removes every case variant of the hash and writes the set with apply.
     */
    private fun clearExcludedHash(sha256: String) {
        val updatedHashes = excludedHashes().filterNot { it.equals(sha256, true) }.toSet()
        prefs.edit().putStringSet("excludedHashes", updatedHashes).apply()
    }

    /**
     * Serializes every entry in full. Null strings are written as "", which readGames turns back
     * into null, and sourceTitle falls back to title so that it is never blank on disk.
     */
    private fun save(
        games: List<GameEntry>,
        key: String = "games",
        excludedHash: String? = null,
        durable: Boolean = false,
        restoredHash: String? = null,
        cacheBatchSnapshot: Boolean = false
    ) {
        val serialized = JSONArray().apply {
            games.forEach { game ->
                put(JSONObject().apply {
                    put("id", game.id)
                    put("title", game.title)
                    put("platform", game.platform)
                    put("uri", game.romUri ?: "")
                    put("sha256", game.sha256 ?: "")
                    put("sha1", game.sha1 ?: "")
                    put("fileSize", game.fileSize)
                    put("managed", game.managed)
                    put("sourceTitle", game.sourceTitle ?: game.title)
                    put("titleOverride", game.titleOverride ?: "")
                    put("importDefaultTitle", game.importDefaultTitle ?: "")
                    put("nameSuggestion", game.nameSuggestion ?: "")
                    put("curatedTitle", game.curatedTitle ?: "")
                    put("curatedTitleLocale", game.curatedTitleLocale ?: "")
                    put("curatedTitleSourceRef", game.curatedTitleSourceRef ?: "")
                    put("curatedTitleCatalogVersion", game.curatedTitleCatalogVersion ?: "")
                    put("gameCode", game.gameCode ?: "")
                    put("romTitle", game.romTitle ?: "")
                    put("romVersion", game.romVersion)
                    put("headerValid", game.headerValid)
                    put("romCrc32", game.romCrc32 ?: "")
                    put("databaseTitle", game.databaseTitle ?: "")
                    put("databaseRegion", game.databaseRegion ?: "")
                    // Enums are stored by name, so renaming a constant makes older records read
                    // back as null.
                    put("identityMatch", game.identityMatch?.name ?: "")
                    put("identityCatalogVersion", game.identityCatalogVersion ?: "")
                    put("coverCandidates", JSONArray().apply {
                        game.coverCandidates.forEach { put(it.toJson()) }
                    })
                    put("selectedCoverCandidateId", game.selectedCoverCandidateId ?: "")
                    put("customCoverPath", game.customCoverPath ?: "")
                    put("coverOrigin", game.coverOrigin?.name ?: "")
                    put("coverFocusX", game.coverFocusX)
                    put("coverFocusY", game.coverFocusY)
                    put("favorite", game.favorite)
                    put("addedAt", game.addedAt)
                    put("lastPlayedAt", game.lastPlayedAt)
                })
            }
        }.toString()
        // One editor holds the list and any change to the excluded hashes, so they are written
        // together.
        val editor = prefs.edit().putString(key, serialized)
        // Restoring removes the hash from the excluded set in the same write as the list.
        restoredHash?.let { hash ->
            editor.putStringSet("excludedHashes",
                excludedHashes().filterNot { it.equals(hash, true) }.toSet())
        }
        // Writes to "removedGames" are always committed, and excludedHash is honoured only for
        // that key, stored lower-cased.
        if (key == "removedGames") {
            if (excludedHash != null) {
                val updatedHashes = excludedHashes().toMutableSet()
                updatedHashes += excludedHash.lowercase()
                editor.putStringSet("excludedHashes", updatedHashes)
            }
            check(editor.commit()) { "无法保存恢复记录，未移出游戏库" }
        } else if (durable) {
            // durable writes throw when commit returns false; all other writes use apply and do
            // not report failure.
            check(editor.commit()) { "游戏库保存失败，请检查存储空间后重试" }
        } else {
            editor.apply()
        }
        // The cached language is the first entry's nameLanguage, or the current UI language for an
        // empty list; if that differs from the UI language, readGames parses again on the next
        // read.
        if (cacheBatchSnapshot) {
            val language = games.firstOrNull()?.nameLanguage ?: AppSettingsStore(context).uiLanguage()
            parsed[key] = CachedGames(serialized, language, games.toList())
        }
    }

    /**
     * Every public mutation runs through LibraryStatePreferences.transaction with this context and
     * returns the block's result.
     */
    private fun <T> transaction(block: () -> T): T = LibraryStatePreferences.transaction(context, block)

    private companion object {
        // The platform written for every import made here, and the default for stored records that
        // have no platform.
        const val GBA_PLATFORM = "GBA"
        const val KEY_LAST_PLAYED_GAME_ID = "lastPlayedGameId"
        const val KEY_DISPLAY_ORDER = "displayOrder"
    }
}

/**
 * A null array gives an empty list; elements that are not objects, or that fail to parse as
 * candidates, are skipped, so one bad candidate does not fail the game record.
 */
internal fun JSONArray?.toCoverCandidates(): List<CoverCandidate> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { json -> json.toCoverCandidate()?.let(::add) }
        }
    }
}

/**
 * A missing required key or an unknown enum name makes the whole candidate null instead of
 * throwing.
 */
private fun JSONObject.toCoverCandidate(): CoverCandidate? = runCatching {
    CoverCandidate(
        canonicalTitle = getString("canonicalTitle"),
        region = optString("region").takeIf { it.isNotBlank() },
        language = optString("language").takeIf { it.isNotBlank() },
        aliases = optJSONArray("aliases").toStrings(),
        languages = optJSONArray("languages").toStrings().ifEmpty {
            // Records with no languages array fall back to the single language field, or to an
            // empty list when that is blank.
            listOfNotNull(optString("language").takeIf(String::isNotBlank))
        },
        sourceId = getString("sourceId"),
        sourceLabel = getString("sourceLabel"),
        confidence = CoverCandidateConfidence.valueOf(getString("confidence")),
        evidence = CoverIdentityEvidence.valueOf(getString("evidence")),
        locator = CoverResourceLocator(getString("provider"), getString("resourceKey")),
    )
}.getOrNull()

/**
 * Writes the same keys that toCoverCandidate reads; a null region or language is written as "",
 * which reading turns back into null.
 */
@Throws(JSONException::class)
internal fun CoverCandidate.toJson(): JSONObject = JSONObject().apply {
    put("canonicalTitle", canonicalTitle)
    put("region", region.orEmpty())
    put("language", language.orEmpty())
    put("aliases", JSONArray(aliases))
    put("languages", JSONArray(languages))
    put("sourceId", sourceId)
    put("sourceLabel", sourceLabel)
    put("confidence", confidence.name)
    put("evidence", evidence.name)
    put("provider", locator.provider)
    put("resourceKey", locator.resourceKey)
}

/**
 * A null array gives an empty list, and blank entries are dropped, so a round trip through JSON
 * never keeps empty strings.
 */
internal fun JSONArray?.toStrings(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
    }
}
