/*
 * Keeps an in-memory view of active and removed save entries, built from Storage snapshots, and
 * turns user actions into lists of Change objects. These actions are copy, delete, restore from
 * the removed list, switching the current save, and import. Each mutating action reads the cached
 * lists, checks the per-game guard, builds changes and hands them to Storage with the cached
 * revision. Storage returns a snapshot, and accept merges it back and updates revision. Imports
 * run in two steps: plan simulates every choice against a working copy of active entries, and
 * execute re-plans against current state before calling importChanges. Until a refresh method has
 * run, the lists are empty and revision is blank.
 */
package com.melravia.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil

/** Coordinates save listing, recovery, restore and import. */
class SaveManagementModel(
    private val storage: Storage,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    data class Game(val id: String, val name: String, val romHash: String? = null)
    // Declaration order matters: progress sorts by ordinal, so AUTO entries come before MANUAL
    // ones.
    enum class Kind { SAV, SAV_COPY, AUTO, MANUAL }

    // One save slot, current or removed. Entries with removedAt set are treated by plan as
    // recoveries rather than imports. nameTime defaults to time, so the default label shows the
    // save time.
    data class Entry(
        val id: String,
        val game: String,
        val kind: Kind,
        val number: Int = 0,
        val time: Long = 0,
        val content: String = "",
        val source: String = "",
        val issue: String = "",
        val path: String = "",
        val coreId: String = "",
        val state: SaveAssetRef? = null,
        val romHash: String? = null,
        val gameName: String = "",
        val size: Long = 0,
        val displayName: String = "",
        val nameTime: Long = time,
        val identityPending: Boolean = false,
        val originContent: String = "",
        val trialAllowed: Boolean = false,
        val originalPath: String = "",
        val removedAt: Long? = null,
        val removedReason: String = "已删除",
        val contentIdentity: String = "",
        val timeOrigin: SaveTimeMetadata.Origin = SaveTimeMetadata.Origin.UNKNOWN,
        val originLocation: String = "",
    ) {
        /**
         * True only for AUTO and MANUAL; SAV and SAV_COPY form the file family that RecoveryScope
         * folds into SAV.
         */
        val app get() = kind == Kind.AUTO || kind == Kind.MANUAL
        /**
         * Slot key used to detect collisions. && binds tighter than ||, so the condition reads
         * (app and AUTO) or SAV: AUTO and SAV always end in 0, while MANUAL and SAV_COPY end in
         * their number. Example: game g, core c, MANUAL 2 gives g:c:MANUAL:2, and AUTO 5 gives
         * g:c:AUTO:0.
         */
        val destination get() = "$game:$coreId:$kind:${if (app && kind == Kind.AUTO || kind == Kind.SAV) 0 else number}"
        val label get() = label(UiLanguage.CHINESE)

        /**
         * SAV and SAV_COPY show displayName, or else a default name from nameTime. That time is
         * formatted as yyyy-MM-dd HH:mm in the default time zone, or replaced by an unknown-time
         * text when it is zero or negative. MANUAL labels carry their number.
         */
        fun label(language: UiLanguage) = when (kind) {
            Kind.SAV, Kind.SAV_COPY -> displayName.ifBlank {
                UiResourceText.get(
                    R.string.save_default_name,
                    language,
                    if (nameTime <= 0) UiResourceText.get(R.string.ui_unknown_time, language)
                    else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(nameTime)),
                )
            }
            Kind.AUTO -> UiResourceText.get(R.string.ui_auto_save, language)
            Kind.MANUAL -> UiResourceText.get(R.string.legacy_message_manual_save_value, language, number)
        }
    }

    // Returned by Storage. accept reads affectedGames and recoveryScope to decide whether this
    // replaces all cached state, one set of games, or one recovery scope.
    data class Snapshot(
        val entries: List<Entry>,
        val removed: List<Removed>,
        val revision: String,
        val scopeRevisions: Map<String, String> = emptyMap(),
        val recoveryScope: RecoveryScope? = null,
        val readHashes: Map<String, String> = emptyMap(),
        val identityRevision: String = "",
        val affectedGames: Set<String> = emptySet(),
    )

    // SAV and SAV_COPY share the SAV family, while AUTO and MANUAL each stand alone. Example:
    // RecoveryScope("g", SAV_COPY) has key g:SAV and includes both the current save and the copies
    // of game g.
    data class RecoveryScope(val game: String, val kind: Kind) {
        val family: Kind get() = if (kind == Kind.SAV_COPY) Kind.SAV else kind
        val key: String get() = "$game:${family.name}"
        fun includes(entry: Entry) = entry.game == game &&
            (if (entry.app) entry.kind else Kind.SAV) == family
    }

    data class Removed(val entry: Entry, val reason: String, val at: Long)

    enum class Mode { NEW, REPLACE, SKIP }

    data class Source(
        val entry: Entry,
        val problem: String = "",
        val weakIdentity: Boolean = false,
        val gameName: String = "",
    )

    data class Choice(val source: Source, val mode: Mode, val target: String? = null)
    data class Planned(val choice: Choice, val entry: Entry? = null, val problem: String = "")
    // selected drops SKIP items. executable needs at least one selected item and no problem text
    // among the selected ones.
    data class Plan(val revision: String, val items: List<Planned>, val identityConfirmed: Boolean) {
        val selected get() = items.filter { it.choice.mode != Mode.SKIP }
        val problems get() = selected.filter { it.problem.isNotEmpty() }
        val added get() = selected.count { it.choice.mode == Mode.NEW }
        val replaced get() = selected.count { it.choice.mode == Mode.REPLACE }
        val executable get() = selected.isNotEmpty() && problems.isEmpty()
    }

    data class Result(val ok: Boolean, val text: String, val entry: Entry? = null)
    // target is the entry to write and previous the one it displaces; a null target is a deletion,
    // hence userDeletion defaults to target == null. archivePrevious is set false where the
    // displaced copy should go without being kept, as when a copy is promoted or an import
    // supersedes it.
    data class Change(
        val target: Entry?,
        val previous: Entry? = null,
        val consume: String? = null,
        val archivePrevious: Boolean = true,
        val userDeletion: Boolean = target == null,
    )

    // Only games, snapshot, guard and apply lack defaults. The other members fall back to a full
    // snapshot or a plain apply.
    interface Storage {
        fun games(): List<Game>
        fun snapshot(): Snapshot
        fun snapshotGames(games: Set<String>): Snapshot = snapshot()
        fun recoverySnapshot(scope: RecoveryScope): Snapshot = snapshot()
        /**
         * Returns the text to show when the game must not be touched, or null; the model passes
         * writing = false only when checking exports.
         */
        fun guard(game: String, writing: Boolean = true): String?
        fun importChanges(
            revision: String,
            scopeRevisions: Map<String, String>,
            changes: List<Change>,
        ): Snapshot = apply(revision, changes)
        /**
         * With changes this is plain apply and ignores the scope. With none it only checks that
         * the global revision still matches, throwing IllegalStateException otherwise, which
         * commit turns into a failed Result.
         */
        fun restore(
            globalRevision: String,
            scope: RecoveryScope,
            scopeRevision: String?,
            changes: List<Change>,
        ): Snapshot = if (changes.isNotEmpty()) apply(globalRevision, changes) else {
            val current = snapshot()
            check(current.revision == globalRevision) {
                UiResourceText.get(R.string.ui_saves_have_changed_go_back_and_select_again, UiLanguage.CHINESE)
            }
            current
        }

        /**
         * trash and restore use this to tell that a removed entry already matches an active one.
         */
        fun sameRestoration(source: Entry, current: Entry): Boolean =
            SaveContentIdentity.same(source, current)

        fun apply(revision: String, changes: List<Change>): Snapshot
    }

    // Passed to Storage with every change. After a partial snapshot it is recomputed from
    // scopeRevisions rather than taken from Storage.
    var revision = ""
        private set
    private var active: List<Entry> = emptyList()
    val games get() = storage.games()
    private var removed: List<Removed> = emptyList()
    // Keyed like RecoveryScope.key; partial snapshots merge into this map.
    private var scopeRevisions: Map<String, String> = emptyMap()
    val manualLimit: Int get() = 3

    fun refresh() = accept(storage.snapshot())
    // An empty set would make the snapshot's affectedGames empty and fall into the full-replace
    // branch of accept.
    fun refreshGames(games: Set<String>) {
        require(games.isNotEmpty())
        accept(storage.snapshotGames(games))
    }
    fun refreshRecovery(scope: RecoveryScope) = accept(storage.recoverySnapshot(scope))
    // Every check runs before any field is assigned, so a rejected snapshot throws
    // IllegalStateException and leaves the cached state unchanged.
    private fun accept(snapshot: Snapshot) {
        val scope = snapshot.recoveryScope
        if (snapshot.affectedGames.isNotEmpty()) {
            check(scope == null &&
                (snapshot.entries.all { it.game in snapshot.affectedGames } &&
                    snapshot.removed.all { it.entry.game in snapshot.affectedGames }))
            // Example: affected games {g} require keys g:SAV, g:MANUAL and g:AUTO; SAV_COPY has no
            // key of its own.
            val changedScopes = gameScopeKeys(snapshot.affectedGames)
            check(snapshot.scopeRevisions.keys.containsAll(changedScopes))
            active = active.filterNot { it.game in snapshot.affectedGames } + snapshot.entries
            removed = removed.filterNot { it.entry.game in snapshot.affectedGames } + snapshot.removed
            // Snapshot values win; keys belonging to other games stay as they were.
            scopeRevisions = scopeRevisions.filterKeys { it !in changedScopes } + snapshot.scopeRevisions
            revision = combinedRevision(scopeRevisions)
        } else if (scope == null) {
            // No scope and no affected games means a full snapshot, so everything is replaced,
            // including revision.
            active = snapshot.entries
            removed = snapshot.removed
            scopeRevisions = snapshot.scopeRevisions
            revision = snapshot.revision
        } else {
            check(snapshot.entries.all { scope.includes(it) } &&
                snapshot.removed.all { scope.includes(it.entry) })
            // A scoped snapshot must carry exactly that scope's revision and nothing else.
            check(snapshot.scopeRevisions.keys == setOf(scope.key))
            active = active.filterNot(scope::includes) + snapshot.entries
            removed = removed.filterNot { scope.includes(it.entry) } + snapshot.removed
            scopeRevisions = scopeRevisions + snapshot.scopeRevisions
            revision = combinedRevision(scopeRevisions)
        }
    }

    // Falls back from the game list to names stored on active entries, then on removed entries,
    // then to a fixed text.
    fun title(game: String) = games.firstOrNull { it.id == game }?.name
        ?: active.firstOrNull { it.game == game && it.gameName.isNotBlank() }?.gameName
        ?: removed.firstOrNull { it.entry.game == game && it.entry.gameName.isNotBlank() }?.entry?.gameName
        ?: "未添加的游戏"

    fun entries(game: String? = null) = active.filter { game == null || it.game == game }
    // Only AUTO and MANUAL entries, ordered by kind, then number, then destination as a
    // tie-breaker.
    fun progress(game: String) = entries(game).filter(Entry::app)
        .sortedWith(compareBy<Entry> { it.kind.ordinal }.thenBy { it.number }.thenBy(Entry::destination))
    // A removed entry is hidden while an active, issue-free, non-copy entry already restores to
    // the same content. Removed copies can therefore stay listed even if an identical copy is
    // active. Newest removal first.
    fun trash(reason: String? = null) = removed
        .filter { (reason == null || it.reason == reason) && SaveRecoveryPolicy.visible(it, active, clock()) }
        .filter { old ->
            active.none {
                it.kind != Kind.SAV_COPY && it.issue.isEmpty() && storage.sameRestoration(old.entry, it)
            }
        }
        .sortedByDescending { it.at }

    // Whole days left, rounded up and clamped to 0..30. Example: removed 1.5 days ago leaves 28.5
    // days, shown as 29. A removal time in the future clamps to 30.
    fun days(item: Removed) = ceil((RETENTION_MS - (clock() - item.at)) / 86_400_000.0)
        .toInt().coerceIn(0, 30)

    fun manualCount(game: String) = entries(game).count { it.kind == Kind.MANUAL }

    fun manualCapacityHint(game: String): String {
        val count = manualCount(game)
        // Slots to free before one more fits. Example: limit 3 and count 3 gives 1; count 5 gives
        // 3; counts below the limit still give 1.
        val removeCount = (count - manualLimit + 1).coerceAtLeast(1)
        return UiResourceText.get(
            R.string.message_value_manual_saves_exist_limit_value_remove_value_before_adding_more_export_first_t,
            UiLanguage.CHINESE,
            count,
            manualLimit,
            removeCount,
        )
    }
    // Highest existing number plus one, or 1 when none exist; addExact throws ArithmeticException
    // at Int.MAX_VALUE instead of wrapping.
    private fun next(game: String, kind: Kind) = active.filter { it.game == game && it.kind == kind }
        .maxOfOrNull(Entry::number).let { Math.addExact(it ?: 0, 1) }

    // With a recovery scope it goes through restore, passing that scope's revision, which is null
    // if the scope was never loaded. Any exception, including accept's checks, becomes a failed
    // Result. The returned entry is looked up again by destination, so it is the stored version,
    // or null if none landed there.
    private fun commit(
        changes: List<Change>,
        text: String,
        entry: Entry? = null,
        recoveryScope: RecoveryScope? = null,
    ) = try {
        accept(if (recoveryScope == null) storage.apply(revision, changes)
        else storage.restore(revision, recoveryScope, scopeRevisions[recoveryScope.key], changes))
        Result(true, text, entry?.let { created ->
            active.firstOrNull { it.destination == created.destination }
        })
    } catch (e: Exception) {
        failure(e)
    }

    private fun failure(error: Exception) = Result(false, error.message ?: "操作未完成，请重试")

    // AUTO and MANUAL sources become the next MANUAL slot, limited by manualLimit; SAV and
    // SAV_COPY sources become the next SAV_COPY. All other fields, content included, are carried
    // over.
    fun copy(entryId: String): Result {
        val source = active.firstOrNull { it.id == entryId }
            ?: return Result(false, "存档已变化，请重新选择")
        storage.guard(source.game)?.let { return Result(false, it) }
        if (source.app && manualCount(source.game) >= manualLimit) return Result(false, manualCapacityHint(source.game))
        val kind = if (source.app) Kind.MANUAL else Kind.SAV_COPY
        val copy = source.copy(
            id = UUID.randomUUID().toString(),
            kind = kind,
            number = next(source.game, kind),
            source = "复制自${source.label}",
        )
        return commit(listOf(Change(copy)), "已创建${copy.label}", copy)
    }

    // The current SAV needs confirmedCurrent. Any replacementId is rejected as stale. The change
    // has no target, so userDeletion and archivePrevious are both true.
    fun delete(
        entryId: String,
        replacementId: String? = null,
        confirmedCurrent: Boolean = false,
    ): Result {
        val old = active.firstOrNull { it.id == entryId } ?: return Result(false, "存档已变化，请重新选择")
        storage.guard(old.game)?.let { return Result(false, it) }
        if (old.kind == Kind.SAV && !confirmedCurrent)
            return Result(false, UiResourceText.get(R.string.save_confirm_current_deletion, UiLanguage.CHINESE))
        if (replacementId != null) return Result(
            false,
            UiResourceText.get(R.string.ui_saves_have_changed_go_back_and_select_again, UiLanguage.CHINESE),
        )
        return commit(listOf(Change(null, old)), "已删除，30天内可找回", old)
    }

    // Always null, matching delete, which refuses any replacement.
    fun deletionReplacement(entryId: String): Entry? = null

    // Returns a change that keeps a SAV_COPY of the current save before it is displaced. This is
    // skipped only when its content is non-empty and an issue-free copy of the same game already
    // holds it. The new number follows the highest copy; copies 1 and 3 give 4.
    private fun keepCurrent(old: Entry?, replacements: List<Entry> = emptyList()) = if (old?.kind == Kind.SAV) {
        if (
            old.content.isNotEmpty() &&
            entries(old.game).any {
                it.kind == Kind.SAV_COPY &&
                    it.issue.isEmpty() &&
                    it.content == old.content
            }
        ) emptyList() else {
            val copy = old.copy(
                id = UUID.randomUUID().toString(),
                kind = Kind.SAV_COPY,
                number = (entries(old.game) + replacements.filter { it.game == old.game })
                    .filter { it.kind == Kind.SAV_COPY }
                    .maxOfOrNull(Entry::number).let { Math.addExact(it ?: 0, 1) },
            )
            listOf(Change(copy))
        }
    } else emptyList()

    // The removal must lie in [0, RETENTION_MS) before now, the game must exist and be unguarded,
    // and the entry must have no issue.
    fun restore(entryId: String, replace: Boolean = false, replacementId: String? = null): Result {
        val item = removed.firstOrNull {
            it.entry.id == entryId && clock() - it.at in 0 until RETENTION_MS
        } ?: return Result(false, "找回期限已过或存档不存在")
        val source = item.entry
        val scope = RecoveryScope(source.game, source.kind)
        if (source.game !in games.map { it.id })
            return Result(false, UiResourceText.get(R.string.save_recovery_add_game, UiLanguage.CHINESE))
        storage.guard(source.game)?.let { return Result(false, it) }
        if (source.issue.isNotEmpty()) return Result(false, source.issue)
        // When an equivalent entry is already active, an empty change list goes through restore.
        // Storage then only verifies the revision and the model reloads; the result points at that
        // existing entry.
        active.firstOrNull {
            scope.includes(it) && it.issue.isEmpty() &&
                storage.sameRestoration(source, it)
        }?.let {
            return commit(
                emptyList(),
                UiResourceText.get(R.string.save_v4_unchanged, UiLanguage.CHINESE),
                it,
                scope,
            )
        }
        // A replacement must be a MANUAL slot numbered 1..manualLimit in the same game; anything
        // else means the selection is stale.
        val replacement = replacementId?.let { id ->
            active.firstOrNull {
                it.id == id && it.game == source.game && it.kind == Kind.MANUAL && it.number in 1..manualLimit
            }
        }
        if (replacementId != null && replacement == null) return Result(
            false,
            UiResourceText.get(R.string.ui_saves_have_changed_go_back_and_select_again, UiLanguage.CHINESE),
        )
        if (source.kind == Kind.MANUAL && manualCount(source.game) >= manualLimit && replacement == null)
            return Result(false, manualCapacityHint(source.game))
        // A removed copy comes back as the current save.
        val kind = if (source.kind == Kind.SAV_COPY) Kind.SAV else source.kind
        // AUTO and SAV have one slot per game, so an existing one conflicts; MANUAL conflicts only
        // with an explicit replacement. A conflict needs replace = true.
        val conflict = replacement ?: if (kind in listOf(Kind.AUTO, Kind.SAV))
            active.firstOrNull { it.game == source.game && it.kind == kind } else null
        if (conflict != null && !replace) return Result(false, "当前已有${conflict.label}，请确认替换")
        // SAV and AUTO get 0 and a replacement lends its number. Otherwise MANUAL keeps its old
        // number if that slot is free and in range, else takes the lowest free one. Example: old
        // number 2 with slot 2 taken and 1 free gives 1.
        val number = if (kind == Kind.SAV) 0 else replacement?.number ?: when (kind) {
            Kind.MANUAL -> {
                val sourceNumber = source.number
                val sourceFree = sourceNumber in 1..manualLimit &&
                    active.none { it.game == source.game && it.kind == Kind.MANUAL && it.number == sourceNumber }
                if (sourceFree) sourceNumber
                else (1..manualLimit).first { number ->
                    active.none { it.game == source.game && it.kind == Kind.MANUAL && it.number == number }
                }
            }
            else -> 0
        }
        // A fresh id and cleared removedAt and trial flags; the conflict, if any, is archived as
        // previous.
        val restored = source.copy(
            id = UUID.randomUUID().toString(),
            kind = kind,
            number = number,
            identityPending = false,
            trialAllowed = false,
            removedAt = null,
        )
        return commit(
            listOf(Change(restored, conflict)),
            "已找回${restored.label}",
            restored,
            scope,
        )
    }

    // Promotes an issue-free copy to the current save and gives it a new id.
    fun replaceWithCopy(entryId: String, allowTrial: Boolean = false): Result {
        val copy = active.firstOrNull { it.id == entryId && it.kind == Kind.SAV_COPY }
            ?: return Result(false, "副本不存在")
        storage.guard(copy.game)?.let { return Result(false, it) }
        if (copy.issue.isNotEmpty()) return Result(false, copy.issue)
        val old = active.firstOrNull { it.game == copy.game && it.kind == Kind.SAV }
        val updated = copy.copy(
            id = UUID.randomUUID().toString(),
            kind = Kind.SAV,
            number = 0,
            identityPending = false,
            trialAllowed = false,
        )
        // The outgoing current save is kept as a copy first. Its number is computed while the
        // promoted copy is still active, so it cannot reuse that copy's number. The promoted copy
        // is then dropped without archiving and the new current written over the old.
        return commit(
            keepCurrent(old) + Change(null, copy, archivePrevious = false) + Change(updated, old),
            UiResourceText.get(R.string.save_current_switched, UiLanguage.CHINESE),
            updated,
        )
    }

    // Accepts a current save whose identity is pending by clearing its flags, after keeping a copy
    // of its content as keepCurrent decides.
    fun tryCurrent(entryId: String): Result {
        val trial = active.firstOrNull {
            it.id == entryId && it.kind == Kind.SAV && it.identityPending
        } ?: return Result(
            false,
            UiResourceText.get(R.string.ui_saves_have_changed_go_back_and_select_again, UiLanguage.CHINESE),
        )
        storage.guard(trial.game)?.let { return Result(false, it) }
        val updated = trial.copy(identityPending = false, trialAllowed = false)
        return commit(
            keepCurrent(trial) + Change(updated, trial),
            UiResourceText.get(R.string.save_current_switched, UiLanguage.CHINESE),
            updated,
        )
    }

    // Every requested id must still be active, otherwise a stale-selection text is returned. Then
    // the first read guard message is returned, prefixed by the game title, or null.
    fun exportProblem(ids: Set<String>): String? {
        val selected = active.filter { it.id in ids }
        if (selected.isEmpty() || selected.size != ids.size)
            return "存档已变化，请返回重新选择"
        return selected.firstNotNullOfOrNull { source ->
            storage.guard(source.game, writing = false)
                ?.let { "${title(source.game)}：$it" }
        }
    }

    // Checks choices in order against working, a copy of active entries. Each accepted entry is
    // applied to working, so later choices see earlier ones.
    fun plan(choices: List<Choice>, identityConfirmed: Boolean = false): Plan {
        val working = active.toMutableList()
        val destinations = mutableSetOf<String>()
        // Trial flags are cleared on imported SAV and SAV_COPY entries only; AUTO and MANUAL
        // sources keep them.
        val planned = choices.map { raw ->
            raw.copy(source = if (raw.source.entry.app) raw.source else raw.source.copy(
                entry = raw.source.entry.copy(identityPending = false, trialAllowed = false),
            )).let { choice ->
                val source = choice.source.entry
                val item = when {
                    choice.mode == Mode.SKIP -> Planned(choice, null)
                    // Entries carrying removedAt are recoveries. They are checked only for game
                    // presence, retention and guard, and are never added to working or to the
                    // destination set.
                    source.removedAt != null -> {
                        val problem = when {
                            source.game !in games.map { it.id } ->
                                UiResourceText.get(R.string.save_recovery_add_game, UiLanguage.CHINESE)
                            clock() - source.removedAt !in 0 until RETENTION_MS ->
                                UiResourceText.get(R.string.backup_deleted_expired, UiLanguage.CHINESE)
                            else -> storage.guard(source.game).orEmpty()
                        }
                        Planned(
                            choice,
                            source.copy(id = UUID.randomUUID().toString()),
                            problem,
                        )
                    }
                    source.game.isBlank() -> Planned(
                        choice,
                        null,
                        UiResourceText.get(R.string.save_migration_choose_game, UiLanguage.CHINESE),
                    )
                    else -> {
                        // Later checks overwrite problem, so only the last failing one is
                        // reported.
                        var problem = choice.source.problem.ifEmpty { source.issue }
                        if (source.game !in games.map { it.id }) problem = "本机没有这款游戏，请添加游戏后重试"
                        storage.guard(source.game)?.let { problem = it }
                        // An issue-free active entry with the same content identity, and for AUTO
                        // and MANUAL the same number, turns the choice into SKIP. return@let ends
                        // this item before the slot checks.
                        if (active.any {
                                it.issue.isEmpty() &&
                                    SaveContentIdentity.same(it, source) &&
                                    !(source.app && it.number != source.number)
                            } && problem.isEmpty()) return@let Planned(choice.copy(mode = Mode.SKIP, target = null))
                        val entry = if (choice.mode == Mode.REPLACE) {
                            val target = active.firstOrNull { it.id == choice.target }
                            // A replacement is valid for the same destination, or in the same game
                            // for the same MANUAL number or the same SAV or AUTO kind. Example:
                            // MANUAL 2 may replace MANUAL 2 on another core.
                            if (target == null || target.destination != source.destination &&
                                (
                                    target.game != source.game ||
                                        (target.kind != Kind.MANUAL || source.kind != Kind.MANUAL || target.number != source.number) &&
                                            (target.kind != source.kind || source.kind !in listOf(Kind.SAV, Kind.AUTO))
                                )
                            ) problem = "替换目标已变化，请重新核对"
                            // Taking the target's id makes the import overwrite that entry in
                            // place.
                            source.copy(id = target?.id ?: source.id)
                        } else {
                            if (working.any {
                                    it.destination == source.destination || (
                                        it.game == source.game && it.kind == source.kind &&
                                            source.kind in listOf(Kind.SAV, Kind.AUTO)
                                        )
                                }) problem = "同一存档目标重复"
                            // The count uses working, so NEW manual saves accepted earlier in this
                            // plan count toward the limit.
                            if (source.kind == Kind.MANUAL && working.count { it.game == source.game && it.kind == Kind.MANUAL } >= manualLimit)
                                problem = UiResourceText.get(
                                    R.string.ui_manual_save_limit_reached_3,
                                    UiLanguage.CHINESE,
                                )
                            source.copy(id = UUID.randomUUID().toString())
                        }
                        if (source.kind in listOf(Kind.MANUAL, Kind.SAV_COPY) && source.number <= 0) problem = "存档编号无效"
                        // Each destination may be claimed once per plan, whatever the mode.
                        if (!destinations.add(source.destination)) problem = "同一存档目标重复"
                        // Only clean items change working; the replaced target and anything on the
                        // same destination are removed first.
                        if (problem.isEmpty()) {
                            working.removeAll {
                                it.destination == entry.destination ||
                                (choice.mode == Mode.REPLACE && it.id == choice.target)
                            }
                            working += entry
                        }
                        Planned(choice, entry, problem)
                    }
                }
                item
            }
        }
        return Plan(revision, planned, identityConfirmed)
    }

    // The plan is rebuilt from its choices, so state changed since planning is checked again.
    fun execute(plan: Plan): Result {
        if (plan.revision != revision)
            return Result(false, "本机存档已变化，请重新核对")
        val verified = plan(plan.items.map(Planned::choice), plan.identityConfirmed)
        // When every choice became SKIP and none has a problem, missing game or guard, nothing
        // needs doing and this succeeds.
        if (verified.selected.isEmpty() && verified.items.isNotEmpty() && verified.items.all {
                it.choice.source.problem.isBlank() &&
                    it.choice.source.entry.issue.isBlank() &&
                    it.choice.source.entry.game in games.map(Game::id) &&
                    storage.guard(it.choice.source.entry.game) == null
            }) return Result(true, UiResourceText.get(R.string.save_v4_unchanged, UiLanguage.CHINESE))
        if (!verified.executable)
            return Result(false, "当前不能导入，请检查导入详情；本机存档未改变")
        val selected = verified.selected.map { requireNotNull(it.entry) }
        val changes = verified.selected.flatMap { planned ->
            val entry = requireNotNull(planned.entry)
            // Only non-recovered REPLACE items displace their current target.
            val target = entry.takeIf { it.removedAt == null && planned.choice.mode == Mode.REPLACE }
                ?.let { _ -> active.firstOrNull { it.id == planned.choice.target } }
            // An imported current save with originContent also drops the local copy holding the
            // same content and originContent, without archiving it.
            val previousCopy = entry.takeIf { it.removedAt == null && it.kind == Kind.SAV && it.originContent.isNotBlank() }
                ?.let { source -> active.firstOrNull {
                    it.kind == Kind.SAV_COPY &&
                        it.game == source.game &&
                        it.content == source.content &&
                        it.originContent == source.originContent
                } }
            listOf(Change(entry, target)) + listOfNotNull(previousCopy?.let {
                Change(null, it, archivePrevious = false)
            })
        }
        return try {
            // scopeRevisions is passed as a copy alongside revision; the returned snapshot is
            // merged like any other.
            accept(storage.importChanges(
                revision,
                scopeRevisions.toMap(),
                changes,
            ))
            Result(true, "导入完成")
        } catch (e: Exception) {
            failure(e)
        }
    }

    companion object {
        /**
         * 30 days: 30 × 86,400,000 ms.
         */
        const val RETENTION_MS = 2_592_000_000L

        /**
         * Three keys per game, SAV, MANUAL and AUTO, since SAV_COPY folds into SAV.
         */
        internal fun gameScopeKeys(games: Set<String>) = games.flatMap { game ->
            listOf(Kind.SAV, Kind.MANUAL, Kind.AUTO).map { RecoveryScope(game, it).key }
        }.toSet()

        /**
         * Keys are sorted and joined as key:value lines, so the digest does not depend on map
         * order.
         */
        fun combinedRevision(scopes: Map<String, String>) =
            SaveManagementJournal.digest(scopes.toSortedMap()
                .entries.joinToString("\n") { "${it.key}:${it.value}" }
                .toByteArray(Charsets.UTF_8))

        /**
         * Compares with the same literal that Entry uses as its default removedReason.
         */
        fun isUserDeleted(reason: String) = reason == "已删除"
    }
}
