/*
 * Keeps the state of one save-import review over a list of import sources: which games or files
 * the user skipped, which of several current saves or automatic snapshots per game they picked,
 * and which manual slot each manual snapshot takes. open resets all of it, and replaceSources
 * swaps the sources while keeping the choices that are still valid; both then rerun slot
 * allocation. reviewItems merges identical saves at the same position. batch turns each reviewed
 * source into a SKIP, NEW or REPLACE Choice, has the model plan it, folds the problems into
 * per-game and per-file Issues, and plans again with the failing sources skipped. The text helpers
 * turn a Batch or an Issue into UI strings through UiResourceText.
 */
package com.melravia.app.ui

import com.melravia.app.GbaSaveImage
import com.melravia.app.R
import com.melravia.app.SaveContentIdentity
import com.melravia.app.SaveManagementModel
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText

/**
 * No query result is cached: every call recomputes from sources, the choice maps and the model, so
 * answers follow the latest choice at once.
 */
internal class SaveManagementFlow(private val model: SaveManagementModel) {
    /**
     * plan and ready are both built from the same choices with failures skipped; ready is planned
     * with identity true, plan with the current identity flag. scopedCount is the number of
     * reviewed sources.
     */
    data class Batch(
        val plan: SaveManagementModel.Plan,
        val ready: SaveManagementModel.Plan,
        val issues: List<Issue>,
        val weakGames: List<String>,
        val scopedCount: Int,
        val skippedFiles: Int = 0
    ) {
        /**
         * Issues for games that have not been added on this device, as set by batch.
         */
        val missing: List<Issue> get() = issues.filter { it.missing }
        val unavailable: List<Issue> get() = issues.filter { !it.missing }
        val added: Int get() = ready.added
        val replaced: Int get() = ready.replaced
        /**
         * Distinct games that have at least one item in the ready plan; completionText and
         * previewSummary use its size as the game count.
         */
        val games: List<String> get() = ready.selected.map { it.choice.source.entry.game }.distinct()
    }

    /**
     * sourceIds is empty for an issue that blocks a whole game and holds the file ids for a
     * per-file issue; issueCount relies on this.
     */
    data class Issue(
        val game: String,
        val title: String,
        val reason: String,
        val missing: Boolean,
        val sourceIds: Set<String> = emptySet()
    )

    /**
     * Full source list, including removed entries and SAV_COPY; reviewSources applies the scope
     * and these filters.
     */
    var sources: List<SaveManagementModel.Source> = emptyList()
        private set
    /**
     * Null reviews every game; otherwise only sources of this game are reviewed.
     */
    var gameScope: String? = null
        private set
    /**
     * Passed to model.plan for Batch.plan; open and confirmImport set it back to true.
     */
    var identity: Boolean = true
    /**
     * Game id to the chosen SAV source id, needed only when a game has more than one SAV option.
     */
    private val currentChoices = mutableMapOf<String, String>()
    /**
     * Entry id to target slot: 1..3 is a real slot, 0 means the user chose not to import it, and 4
     * is the allocator's out-of-range marker.
     */
    private val manualSlots = mutableMapOf<String, Int>()
    /**
     * Ids whose slot the user set explicitly; allocateManualSlots never moves these.
     */
    private val manualChoices = mutableSetOf<String>()
    private val automaticChoices = mutableMapOf<String, String>()
    private val skippedGames = mutableSetOf<String>()
    private val skippedSources = mutableSetOf<String>()
    /**
     * Set again by each batch() call: it counts the sources merged away by reviewItems plus those
     * already present locally.
     */
    var duplicateCount: Int = 0
        private set

    fun skippedSource(id: String): Boolean = id in skippedSources
    fun skipSource(id: String, skip: Boolean = true) {
        // Only sources with a blank game can be skipped one by one; any other id fails require
        // with IllegalArgumentException.
        require(sources.any { it.entry.id == id && it.entry.game.isBlank() }); if (skip) skippedSources += id else skippedSources -= id
    }
    fun skipGame(game: String, skip: Boolean = true) {
        // Game ids are not checked here; replaceSources drops skipped games that no longer appear
        // in review.
        if (skip) skippedGames += game else skippedGames -= game
    }

    fun skippedGame(game: String): Boolean = game in skippedGames

    /**
     * Groups the clean, non-removed AUTO review items of games added on this device, keeping only
     * games with more than one candidate, since a single snapshot needs no choice.
     */
    fun getAutomaticOptions(): Map<String, List<SaveManagementModel.Source>> {
        val ids = model.games.map { it.id }.toHashSet()
        val items = reviewItems().filter {
            it.entry.removedAt == null && it.entry.kind == SaveManagementModel.Kind.AUTO &&
                it.problem.isBlank() && it.entry.issue.isBlank() && it.entry.game in ids
        }.groupBy { it.entry.game }
        return items.filterValues { it.size > 1 }
    }

    fun selectedAutomatic(game: String): String? = automaticChoices[game]
    fun chooseAutomatic(game: String, id: String) {
        val options = getAutomaticOptions()[game].orEmpty()
        // Picking an option also un-skips the game, so the choice takes effect in batch.
        require(options.any { it.entry.id == id }); automaticChoices[game] = id; skippedGames -= game
    }
    /**
     * True while an unskipped game with several automatic snapshots has no valid pick, or while
     * any manual snapshot has no usable slot.
     */
    val needsSnapshotChoice: Boolean get() {
        val automatic = getAutomaticOptions()
        if (automatic.isNotEmpty()) {
            if (automatic.any { (game, options) ->
                    skippedGame(game).not() && options.none { it.entry.id == automaticChoices[game] }
                }) return true
        }
        return reviewItems().any { manualPositionNeedsChoice(it) }
    }

    /**
     * Uses the allocated or chosen slot, else the entry's own number.
     */
    fun manualSlot(source: SaveManagementModel.Source) = manualSlots[source.entry.id] ?: source.entry.number
    fun manualSlotChosen(source: SaveManagementModel.Source) = source.entry.id in manualChoices
    /**
     * Other clean, unskipped manual imports of the same game that would land in the given slot;
     * snapshots already present locally are left out because they are not imported.
     */
    fun otherImportsAt(
        source: SaveManagementModel.Source,
        slot: Int
    ) = reviewItems(source.entry.game).filter {
        it.entry.id != source.entry.id &&
            it.entry.kind == SaveManagementModel.Kind.MANUAL &&
            it.problem.isBlank() && it.entry.issue.isBlank() &&
            !skippedSource(it.entry.id) && !skippedGame(it.entry.game) &&
            !snapshotAlreadyPresent(it.entry) && manualSlot(it) == slot
    }

    /**
     * A manual snapshot needs a choice when its slot is out of 1..3 (for example the allocator's
     * 4) or when another clean manual import of the same game shares it; two imports both at slot
     * 2 each return true. Slot 0 means it will not be imported, so no choice is needed.
     */
    fun manualPositionNeedsChoice(source: SaveManagementModel.Source): Boolean {
        if (source.entry.kind != SaveManagementModel.Kind.MANUAL || skippedGame(source.entry.game) ||
            source.problem.isNotBlank() || source.entry.issue.isNotBlank()) return false
        if (model.games.none { it.id == source.entry.game }) return false
        if (snapshotAlreadyPresent(source.entry)) return false
        val slot = manualSlot(source)
        if (slot == 0) return false
        if (slot !in 1..3) return true
        return reviewItems(source.entry.game).any {
            it.entry.id != source.entry.id &&
                it.entry.kind == SaveManagementModel.Kind.MANUAL &&
                it.problem.isBlank() && it.entry.issue.isBlank() &&
                !snapshotAlreadyPresent(it.entry) && manualSlot(it) == slot
        }
    }

    /**
     * Slot 0 is accepted and makes batch skip the source. The id is recorded as an explicit
     * choice, but other sources are not reallocated until open or replaceSources runs
     * allocateManualSlots.
     */
    fun chooseManualSlot(source: SaveManagementModel.Source, slot: Int) {
        require(source in sources && source.entry.kind == SaveManagementModel.Kind.MANUAL &&
            source.entry.removedAt == null && slot in 0..3)
        manualSlots[source.entry.id] = slot; manualChoices += source.entry.id
        skippedGames -= source.entry.game
    }
    /**
     * Same grouping as getAutomaticOptions, for SAV files, with individually skipped sources left
     * out.
     */
    fun getCurrentOptions(): Map<String, List<SaveManagementModel.Source>> {
        val ids = model.games.map { it.id }.toHashSet()
        val items = reviewItems().filter {
            it.entry.id !in skippedSources && it.entry.removedAt == null && it.entry.kind == SaveManagementModel.Kind.SAV &&
                it.problem.isBlank() && it.entry.issue.isBlank() && it.entry.game in ids
        }.groupBy { it.entry.game }
        return items.filterValues { it.size > 1 }
    }

    fun selectedCurrent(game: String): String? = currentChoices[game]
    /**
     * As with chooseAutomatic, the id must be one of the current options, and choosing un-skips
     * the game.
     */
    fun chooseCurrent(game: String, id: String) {
        val options = getCurrentOptions()[game].orEmpty()
        require(options.any { it.entry.id == id })
        currentChoices[game] = id; skippedGames -= game
    }
    /**
     * Sources in scope that are not removed and not SAV_COPY; for a repeated id the first one is
     * kept.
     */
    fun reviewSources() = sources
        .filter { (gameScope == null || it.entry.game == gameScope) && it.entry.removedAt == null }
        .filter { it.entry.kind != SaveManagementModel.Kind.SAV_COPY }
        .distinctBy { it.entry.id }

    /**
     * A position counts as reliable only for app entries whose state exists and is not legacy;
     * AUTO entries always qualify, MANUAL ones only when number is 1..3 and equals the stored
     * slot.
     */
    private fun reliablePosition(entry: SaveManagementModel.Entry) =
        entry.app && entry.state?.legacy == false && (entry.kind == SaveManagementModel.Kind.AUTO ||
            (entry.number in 1..3 && entry.state?.slot == entry.number))

    /**
     * True when a local app entry with the same content already covers this import. An unreliable
     * manual snapshot that the user has not slotted matches any such local entry. Otherwise the
     * local entry must have the same kind, and for MANUAL also the same number as the slot.
     * Example: a reliable manual import at 2 whose content sits locally at 3 is not present, so it
     * is still imported into 2.
     */
    private fun snapshotAlreadyPresent(entry: SaveManagementModel.Entry): Boolean {
        if (!entry.app) return false
        val manuallySlotted = entry.id in manualChoices
        // A stored slot only counts once the user picked it explicitly
        val slot = (if (manuallySlotted) manualSlots[entry.id] else null) ?: entry.number
        // An explicit slot 0 means the user dropped this snapshot, so it is never treated as
        // present.
        if (manuallySlotted && slot == 0) return false
        val current = model.entries(entry.game)
        return current.any {
            it.app && it.issue.isBlank() && SaveContentIdentity.same(it, entry) && (
                (entry.kind == SaveManagementModel.Kind.MANUAL &&
                    !reliablePosition(entry) && !manuallySlotted) ||
                    (it.kind == entry.kind && (entry.kind != SaveManagementModel.Kind.MANUAL || it.number == slot))
            )
        }
    }

    /**
     * Broken or removed sources are never duplicates; app snapshots are checked by position
     * through snapshotAlreadyPresent, and SAV files against any local SAV with the same content.
     * Other kinds return false.
     */
    fun isDuplicate(source: SaveManagementModel.Source): Boolean {
        if (source.problem.isNotBlank() || source.entry.issue.isNotBlank() || source.entry.removedAt != null) return false
        if (snapshotAlreadyPresent(source.entry)) return true
        if (source.entry.kind != SaveManagementModel.Kind.SAV) return false
        return model.entries(source.entry.game).any {
            it.kind == SaveManagementModel.Kind.SAV && it.issue.isBlank() &&
                SaveContentIdentity.same(it, source.entry)
        }
    }

    /**
     * Sources with a blank game, blank content or a problem pass unfiltered so they can surface as
     * issues. The others are grouped by game, kind, content identity (or content), and number only
     * when the position is reliable. pairs is local to each call, so the first source in
     * reviewSources order wins.
     */
    fun reviewItems(game: String? = null): List<SaveManagementModel.Source> {
        val pairs = mutableMapOf<List<Any?>, MutableList<SaveManagementModel.Entry>>()
        return reviewSources().filter { game == null || it.entry.game == game }.filter {
            val entry = it.entry
            if (entry.game.isBlank() || entry.content.isBlank() ||
                it.problem.isNotBlank() || entry.issue.isNotBlank()) return@filter true
            // Only the first of several identical saves at the same position is kept
            val key = listOf(
                entry.game, entry.kind,
                entry.contentIdentity.ifBlank { entry.content },
                entry.number.takeIf { reliablePosition(entry) }
            )
            // Keeps the entry only if no earlier kept entry under the same key has the same
            // identity, then records it. Example: for two identical AUTO snapshots of one game,
            // the first finds an empty list and is kept; the second matches it and is dropped.
            pairs.getOrPut(key) { mutableListOf() }.any {
                SaveContentIdentity.same(it, entry)
            }.not().also { if (it) pairs.getValue(key) += entry }
        }
    }

    /**
     * Number of in-scope sources that reviewItems merged away.
     */
    fun mergedDuplicateCount(game: String? = null) =
        reviewSources().count { game == null || it.entry.game == game } -
            reviewItems(game).size
    /**
     * Also requires the game to be added on this device and neither the game nor the file to be
     * skipped.
     */
    fun isExistingDuplicate(source: SaveManagementModel.Source) =
        source.entry.game in model.games.map { it.id } &&
            !skippedGame(source.entry.game) && source.entry.id !in skippedSources &&
            isDuplicate(source)

    /**
     * Counts clean, unskipped sources of known games that either were merged away by reviewItems
     * or match local data through isDuplicate.
     */
    fun skippedDuplicateCount(game: String? = null): Int {
        val reviewed = reviewItems(game).map { it.entry.id }.toHashSet()
        val existing = model.games.map { it.id }.toHashSet()
        return reviewSources().count {
            (game == null || it.entry.game == game) && it.entry.game in existing &&
            !skippedGame(it.entry.game) && it.entry.id !in skippedSources &&
                it.problem.isBlank() && it.entry.issue.isBlank() &&
                (it.entry.id !in reviewed || isDuplicate(it))
        }
    }
    /**
     * True only when no input or apply failure was reported, there are sources, nothing is
     * selected or blocked, no choice is pending or even possible, nothing is skipped, and every
     * source is already present.
     */
    fun onlyExisting(
        hasInputFailures: Boolean = false,
        hasApplyFailures: Boolean = false
    ): Boolean {
        if (hasInputFailures || hasApplyFailures) return false
        // Calling batch() here also resets duplicateCount as a side effect.
        val result = batch()
        val sources = reviewSources()
        if (sources.isEmpty() || result.ready.selected.isNotEmpty() || result.issues.isNotEmpty() ||
            needsCurrentChoice || needsSnapshotChoice || getCurrentOptions().isNotEmpty() ||
            getAutomaticOptions().isNotEmpty()) return false
        return sources.none { skippedGame(it.entry.game) || it.entry.id in skippedSources } &&
            sources.all { isDuplicate(it) }
    }

    fun replaceSources(updated: List<SaveManagementModel.Source>, scope: String? = gameScope) {
        // A manual slot choice survives only while its source stays in the same game
        manualChoices.removeAll { id -> updated.none { it.entry.id == id && it.entry.game == sources.firstOrNull { old -> old.entry.id == id }?.entry?.game } }
        // Must come after the manualChoices pruning, which looks up each id's game in the old
        // list.
        sources = updated; gameScope = scope
        // Keeps skipped ids only for blank-game sources that are still present, matching
        // skipSource's precondition.
        skippedSources.retainAll(updated.filter { it.entry.game.isBlank() }.map { it.entry.id }.toSet())
        // Runs after the new scope is set, so games that left the review stop being skipped.
        skippedGames.retainAll(reviewSources().map { it.entry.game }.toSet())
        // Runs after skippedSources is pruned, because getCurrentOptions leaves out skipped
        // sources; a pick is dropped when its game no longer has several options or its id is
        // gone.
        currentChoices.entries.removeAll { (game, id) -> getCurrentOptions()[game]?.none { it.entry.id == id } ?: true }
        automaticChoices.entries.removeAll { (game, id) -> getAutomaticOptions()[game]?.none { it.entry.id == id } ?: true }
        // Last, so the allocator sees the pruned manualChoices; slots kept in manualSlots serve as
        // suggestions.
        allocateManualSlots()
    }

    /**
     * True while an unskipped game with several current SAV files has no valid pick.
     */
    val needsCurrentChoice: Boolean get() = getCurrentOptions().any { (game, options) ->
        !skippedGame(game) && options.none { it.entry.id == currentChoices[game] }
    }

    /**
     * Full reset for a new review: every choice, skip and slot is cleared and identity returns to
     * true before slots are allocated.
     */
    fun open(sources: List<SaveManagementModel.Source>, game: String? = null) {
        this.sources = sources; gameScope = game; identity = true; currentChoices.clear()
        manualSlots.clear(); manualChoices.clear(); automaticChoices.clear()
        skippedGames.clear(); skippedSources.clear(); allocateManualSlots()
    }

    /**
     * Works on the clean manual review items not already present locally, in three passes per
     * game: explicit choices reserve their slots, reliable positions keep their own numbers, and
     * the rest are placed last.
     */
    private fun allocateManualSlots() {
        val occupied = mutableMapOf<String, MutableSet<Int>>()
        val reviewed = reviewItems().filter {
            it.entry.kind == SaveManagementModel.Kind.MANUAL &&
                it.problem.isBlank() && it.entry.issue.isBlank() &&
                !snapshotAlreadyPresent(it.entry)
        }
        reviewed.filter { manualSlotChosen(it) }.forEach { source ->
            val slot = manualSlot(source)
            if (slot in 1..3) occupied.getOrPut(source.entry.game) { mutableSetOf() } += slot
        }
        reviewed.filterNot { manualSlotChosen(it) }.filter { reliablePosition(it.entry) }.forEach {
            manualSlots[it.entry.id] = it.entry.number
            // Reliable numbers of 0 or less are stored but reserve nothing.
            if (it.entry.number > 0) occupied.getOrPut(it.entry.game) { mutableSetOf() } += it.entry.number
        }
        // Remaining saves take their own slot if free, else the first free one, else 4 (out of range)
        reviewed.filterNot { manualSlotChosen(it) }.filterNot { reliablePosition(it.entry) }.forEach { source ->
            val taken = occupied.getOrPut(source.entry.game) { mutableSetOf() }
            val suggested = manualSlots[source.entry.id] ?: source.entry.number
            // Local manual numbers also block a slot here. Example: with local saves in 1 and 2,
            // an unreliable import numbered 1 gets 3, and a second one gets 4, which
            // manualPositionNeedsChoice then flags.
            val used = model.entries(source.entry.game).filter { it.kind == SaveManagementModel.Kind.MANUAL }
                .map { it.number }.toSet()
            val slot = suggested.takeIf { it in 1..3 && it !in taken && it !in used }
                ?: (1..3).firstOrNull { it !in taken && it !in used } ?: 4
            manualSlots[source.entry.id] = slot; if (slot > 0) taken += slot
        }
    }

    /**
     * With no issues the result is just the number of games as text; otherwise the partial text
     * also carries the skipped-file count.
     */
    fun completionText(batch: Batch) = if (batch.issues.isEmpty()) "${batch.games.size}" else
        UiResourceText.get(
            R.string.save_import_completed_partial, UiLanguage.CHINESE,
            batch.games.size, batch.skippedFiles
        )
    /**
     * Resets identity before building, so the returned plan is made with identity true.
     */
    fun confirmImport(): SaveManagementModel.Plan { identity = true; return batch().plan }

    /**
     * One line per weak game, using the model's title; batch() gives weakGames as an empty list,
     * so a Batch from batch() yields an empty string.
     */
    fun identityText(batch: Batch) = batch.weakGames.joinToString("\n") { game ->
        UiResourceText.get(
            R.string.save_import_target_unknown,
            UiLanguage.CHINESE,
            model.title(game)
        )
    }

    fun previewSummary(batch: Batch): String {
        if (batch.ready.selected.isEmpty() && batch.issues.any { "" in it.reason }) {
            return "空间不足，无法导入"
        }
        // With nothing selected the no-content message is shown; with issues the partial text
        // gives games and skipped files; otherwise the summary is empty.
        if (batch.ready.selected.isEmpty()) {
            return "没有可导入内容"
        }
        if (batch.issues.isNotEmpty()) {
            return UiResourceText.get(
                R.string.save_import_ready_partial,
                UiLanguage.CHINESE,
                batch.games.size,
                batch.skippedFiles
            )
        }
        return ""
    }

    /**
     * The main line depends on the ready selection: any SAV file gives a preservation notice (the
     * snapshot variant if any selected entry comes from the app), then replacements, then
     * additions, else unchanged. An RTC notice is appended when needed.
     */
    fun impactText(batch: Batch): String {
        val main = when {
            batch.ready.selected.any { it.entry?.kind == SaveManagementModel.Kind.SAV } ->
                UiResourceText.get(
                    if (batch.ready.selected.any { it.entry?.app == true })
                        R.string.save_import_preserves_with_snapshots
                    else R.string.save_import_preserves_game_saves,
                    UiLanguage.CHINESE
                )
            batch.replaced > 0 -> "仅覆盖对应存档，旧档30天内可找回"
            batch.added > 0 -> "新增存档，已有存档保留"
            else -> "本机存档未改变"
        }
        // Checks every source, not only scoped or selected ones, plus all local entries of the
        // selected games.
        val rtc = containsRtc(sources.map { it.entry }) ||
            batch.games.any { containsRtc(model.entries(it)) }
        return if (rtc) "$main\n\n${UiResourceText.get(R.string.save_rtc_format_notice, UiLanguage.CHINESE)}" else main
    }

    fun issueText(issue: Issue): String {
        val effect = if (issue.missing) "" else "，本机存档保留"
        return issueCount(issue).toString() + "" + effect + "\n" +
            issueReason(issue)
    }

    /**
     * A per-file issue counts its ids. A game-wide issue counts every source of that game in
     * sources that is not skipped, including removed and out-of-scope ones.
     */
    fun issueCount(issue: Issue): Int =
        if (issue.sourceIds.isEmpty()) {
            sources.count {
                it.entry.game == issue.game &&
                    it.entry.game !in skippedGames && it.entry.id !in skippedSources
            }
        } else issue.sourceIds.size

    /**
     * Returns the game's SAV entry only when there is exactly one with an empty issue and the
     * scope allows the game; none or several give null.
     */
    fun extractableSave(game: String): SaveManagementModel.Entry? =
        sources
            .filter {
                it.entry.game == game && (gameScope == null || gameScope == game) &&
                    it.entry.kind == SaveManagementModel.Kind.SAV && it.entry.issue.isEmpty()
            }
            .singleOrNull()?.entry

    /**
     * A missing game is checked first, so it gets the add-game text whatever the reason says.
     */
    fun issueReason(issue: Issue): String = when {
        issue.missing -> "本机没有这款游戏，添加游戏后重试"
        "" in issue.reason -> "进度与当前模拟器不兼容，请保留备份"
        "" in issue.reason -> ""
        "" in issue.reason -> UiResourceText.get(
            R.string.ui_this_would_exceed_the_limit_of_3_manual_saves_manage_local_saves_first,
            UiLanguage.CHINESE
        )
        "" in issue.reason -> "存档重复，请换一份无重复的备份"
        "" in issue.reason -> "存档编号无效，请换一份完整备份"
        "" in issue.reason -> "空间不足，请清理设备空间后重试"
        "" in issue.reason -> ""
        else -> issue.reason.trimEnd(*charArrayOf())
    }

    fun batch(): Batch {
        val reviewed = reviewSources()
        val reviewedIds = reviewItems().map { it.entry.id }.toSet()
        // Failing sources that were not skipped and survived merging, mapped to their problem, or
        // else to the entry's issue.
        val failures = reviewed.filter {
            it.entry.game !in skippedGames && it.entry.id !in skippedSources &&
                it.entry.id in reviewedIds && (it.problem.isNotBlank() || it.entry.issue.isNotBlank())
        }.associate { it.entry.id to it.problem.ifBlank { it.entry.issue } }
        val currentOptions = getCurrentOptions()
        val automaticOptions = getAutomaticOptions()
        duplicateCount = 0
        // Skip checks run in this order: skipped game or file, merged away (counted), failing, an
        // unpicked SAV option, a snapshot other than the picked automatic one, already present
        // (counted).
        val choices = reviewed.map { source -> run {
            if (source.entry.game in skippedGames || source.entry.id in skippedSources) {
                return@run SaveManagementModel.Choice(source, SaveManagementModel.Mode.SKIP, null)
            }
            if (source.entry.id !in reviewedIds) {
                duplicateCount += 1
                return@run SaveManagementModel.Choice(source, SaveManagementModel.Mode.SKIP, null)
            }
            if (source.entry.id in failures) return@run SaveManagementModel.Choice(
                source, SaveManagementModel.Mode.SKIP, null
            )
            // Shadows the options map: true when the game has several SAV options and this source
            // is not the pick.
            val currentOptions = source.entry.game in currentOptions.keys &&
                currentChoices[source.entry.game] != source.entry.id
            if (source.entry.kind == SaveManagementModel.Kind.SAV && currentOptions) {
                return@run SaveManagementModel.Choice(source, SaveManagementModel.Mode.SKIP, null)
            }
            val automaticOptions = source.entry.app && source.entry.removedAt == null &&
                automaticOptions[source.entry.game]?.any { it.entry.id == source.entry.id } == true
            // With no automatic pick yet, every option goes forward; the game-level issue added
            // later then blocks the game.
            if (automaticOptions && automaticChoices[source.entry.game] != null &&
                automaticChoices[source.entry.game] != source.entry.id
            ) return@run SaveManagementModel.Choice(
                source, SaveManagementModel.Mode.SKIP, null
            )
            if (isDuplicate(source)) {
                duplicateCount += 1
                return@run SaveManagementModel.Choice(source, SaveManagementModel.Mode.SKIP, null)
            }
            // Non-removed manual sources take their slot from manualSlots. Slot 0 is skipped, and
            // an out-of-range slot such as 4 gets a problem text that the plan reports.
            val source = if (source.entry.removedAt != null ||
                source.entry.kind != SaveManagementModel.Kind.MANUAL
            ) source else {
                val slot = manualSlot(source)
                if (slot == 0) return@run SaveManagementModel.Choice(
                    source, SaveManagementModel.Mode.SKIP, null
                )
                source.copy(
                    entry = source.entry.copy(number = slot),
                    problem = if (slot in 1..3) source.problem else
                        UiResourceText.get(R.string.save_import_snapshot_slot, UiLanguage.CHINESE)
                )
            }
            val entry = source.entry
            // Existing local entry this import would overwrite
            val target = model.entries(entry.game).firstOrNull {
                it.kind == entry.kind && (entry.kind == SaveManagementModel.Kind.AUTO ||
                    it.coreId == entry.coreId ||
                    (entry.kind == SaveManagementModel.Kind.MANUAL &&
                        source.entry.id in manualSlots)) && (entry.kind in listOf(
                    SaveManagementModel.Kind.SAV,
                    SaveManagementModel.Kind.AUTO
                ) || it.number == entry.number)
            }
            SaveManagementModel.Choice(
                source, if (target == null) SaveManagementModel.Mode.NEW else SaveManagementModel.Mode.REPLACE, target?.id
            )
        } }
        // First plan, used only to collect problems.
        val planned = model.plan(choices, true)
        val byId = failures.toMutableMap(); val byGame = mutableMapOf<String, String>()
        // Problems of app snapshots and unknown-game files stay per file; others block the whole
        // game, keeping the first reason per game.
        planned.problems.forEach {
            if (it.choice.source.entry.app || it.choice.source.entry.game.isBlank()) {
                byId[it.choice.source.entry.id] = it.problem
            } else byGame.putIfAbsent(it.choice.source.entry.game, it.problem)
        }
        // A non-skipped manual source with number 0 or less blocks its whole game, overwriting any
        // earlier game reason.
        choices.filter { it.mode != SaveManagementModel.Mode.SKIP }.map { it.source }
            .filter { it.entry.kind in listOf(SaveManagementModel.Kind.MANUAL, SaveManagementModel.Kind.SAV_COPY) &&
                it.entry.number <= 0 }.forEach {
                byGame[it.entry.game] = "存档编号无效，未导入这款游戏。"
            }
        // Finds two non-SAV imports aimed at one place: the key joins game, core (left out for
        // MANUAL), kind and number (0 for AUTO), so two AUTO snapshots of one core collide. App
        // entries get a per-file conflict; others block the game.
        choices.filter { it.mode != SaveManagementModel.Mode.SKIP }.map { it.source }
            .filter { it.entry.removedAt == null && it.entry.kind != SaveManagementModel.Kind.SAV }
            .groupBy { "${it.entry.game}:${if (it.entry.kind == SaveManagementModel.Kind.MANUAL) "" else it.entry.coreId}:${it.entry.kind}:${if (it.entry.kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.AUTO)) 0 else it.entry.number}" }
            .filterValues { it.size > 1 }
            .values.flatten().forEach {
                if (it.entry.app) byId[it.entry.id] =
                    UiResourceText.get(R.string.save_import_snapshot_conflict, UiLanguage.CHINESE)
                else byGame[it.entry.game] = "文件内存在重复存档，未导入这款游戏。"
            }
        // Unresolved current-save choices block the game unless it already has a reason.
        currentOptions.filterKeys { it !in skippedGames }
            .filterValues { options -> options.none { it.entry.id == currentChoices[it.entry.game] } }
            .keys.forEach { game ->
                byGame.putIfAbsent(
                    game, UiResourceText.get(
                        R.string.save_migration_select_current,
                        UiLanguage.CHINESE
                    )
                )
            }
        automaticOptions.filterKeys { it !in skippedGames }
            .filterValues { options -> options.none { it.entry.id == automaticChoices[it.entry.game] } }
            .keys.forEach { game ->
                byGame.putIfAbsent(
                    game, UiResourceText.get(
                        R.string.save_import_snapshot_conflict,
                        UiLanguage.CHINESE
                    )
                )
            }
        // Every key of byGame comes from a reviewed source, so first finds one; a game not added
        // on this device gets the missing-game reason and missing=true.
        val gameIssues = byGame.map { (game, reason) ->
            val source = reviewed.first { it.entry.game == game }
            Issue(
                game,
                source.gameName.ifEmpty { model.title(game) },
                if (game.isNotBlank() && model.games.none { it.id == game }) {
                    "本机未添加这款游戏，请添加后重新导入。"
                } else
                    reason,
                game.isNotBlank() && model.games.none { it.id == game }
            )
        }
        // Files in games already blocked are left out. The rest are grouped by game and reason,
        // and blank-game files also by id, so each unknown file is its own issue.
        val fileIssues = byId.filterKeys { id ->
            reviewed.first { it.entry.id == id }.entry.game !in byGame
        }.entries.groupBy { (id, reason) ->
            Triple(reviewed.first { it.entry.id == id }.entry.game, reason,
                id.takeIf { reviewed.first { source -> source.entry.id == id }.entry.game.isBlank() })
        }.map { (key, items) ->
            val source = reviewed.first { it.entry.id == items.first().key }
            Issue(
                key.first, source.gameName.ifEmpty { model.title(key.first) },
                if (key.first.isNotBlank() && model.games.none { it.id == key.first }) {
                    "本机未添加这款游戏，请添加后重新导入。"
                } else
                    key.second, key.first.isNotBlank() && model.games.none { it.id == key.first },
                items.map { it.key }.toSet()
            )
        }
        val issues = gameIssues + fileIssues
        // Clean sources of known games with no per-file problem.
        val readyIds = reviewed.filter {
            it.entry.id !in byId && it.problem.isBlank() && it.entry.issue.isBlank() &&
                it.entry.game in model.games.map { game -> game.id }
        }.map { it.entry.id }.toSet()
        // Sources in blocked games and failing files become SKIP, so the second plan contains only
        // importable items.
        val readyChoices = choices.map {
            if (it.source.entry.game in byGame ||
                (it.source.entry.id in byId && it.source.entry.id !in readyIds)
            ) it.copy(it.source, SaveManagementModel.Mode.SKIP, null) else it
        }
        val ready = model.plan(readyChoices, true)
        // Counts unskipped, unmerged sources that ended up blocked, whether by game or by file.
        val skippedFiles = reviewed.count {
            it.entry.game !in skippedGames && it.entry.id !in skippedSources &&
                it.entry.id in reviewedIds && (it.entry.game in byGame ||
                it.entry.id in byId && it.entry.id !in readyIds)
        }
        return Batch(
            model.plan(readyChoices, identity), ready, issues, emptyList(), reviewed.size,
            skippedFiles
        )
    }

    companion object {
        /**
         * SAV or SAV_COPY entries whose size differs from GbaSaveImage.rawSize for that size; a
         * null rawSize counts as no. Sizes outside 0..Int.MAX_VALUE are excluded before toInt, so
         * the conversion cannot wrap.
         */
        fun containsRtc(entries: List<SaveManagementModel.Entry>) = entries.any {
            it.kind in listOf(
                SaveManagementModel.Kind.SAV,
                SaveManagementModel.Kind.SAV_COPY
            ) &&
                it.size in 0L..Int.MAX_VALUE &&
                GbaSaveImage.rawSize(it.size.toInt())?.let { raw -> raw.toLong() != it.size } == true
        }

        /**
         * Formats the copied message with the entry's slot number.
         */
        fun copyText(entry: SaveManagementModel.Entry, language: UiLanguage = UiLanguage.CHINESE) =
            UiResourceText.get(
                R.string.snapshot_copied,
                language,
                entry.number
            )

        fun restoredText(
            entry: SaveManagementModel.Entry,
            language: UiLanguage = UiLanguage.CHINESE
        ) = UiResourceText.get(R.string.save_recovery_done, language)

        /**
         * Plain count text: the entry count for a single backup, else the game count.
         */
        fun backupText(games: Int, entries: Int, single: Boolean) =
            if (single) "$entries" else "$games"
    }
}
