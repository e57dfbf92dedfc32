/*
 * Decides which local cover images are assigned to which games, combining name matching with OCR
 * text from an optional scan. decide runs recognize and reuses its result per item id until the
 * item's names or scan lines change. allocate feeds those decisions through preferred to pick one
 * winning item per uncovered game. needsScan and nextScan choose which item is worth scanning
 * next. Every public method is synchronized on the instance because they all read and fill the
 * same HashMap caches for name decisions, ranks and per-item decisions.
 */
package com.melravia.app

import java.util.UUID

class CoverRecognitionPolicy(
    private val subtitleBook: CoverSubtitleBook,
    private val games: List<LocalCoverTarget>,
    private val evaluateNames: (List<String>) -> LocalCoverNameDecision,
    keys: () -> Set<String>,
    private val filenameTitles: (List<String>) -> List<String>,
    private val preference: (List<String>, LocalCoverTarget) -> Int,
    private val normalize: (String) -> String,
) {
    /**
     * keys is called once, on first access to titles, which only happens inside recognize for a
     * usable scan.
     */
    private val titles by lazy { CoverOcrTitles(keys(), normalize) }
    private val namesCache = HashMap<List<String>, LocalCoverNameDecision>()
    /**
     * Maps an item id to the evidence last decided on and its result; the result is reused only
     * while the new evidence is equal.
     */
    private val decisions = HashMap<String, Pair<Evidence, LocalCoverNameDecision>>()
    private val ranks = HashMap<Pair<List<String>, String>, Int>()

    private data class Evidence(val names: List<String>, val scan: CoverTextScan?)
    @Synchronized fun needsScan(item: LocalCoverItem): Boolean =
        games.isNotEmpty() &&
            games.any { !it.covered } &&
            item.path != null &&
            !item.saved &&
            !item.manual &&
            nameDecision(item.names).let { it.target == null && it.reason != LocalCoverReason.ALREADY_COVERED }

    @Synchronized fun nextScan(items: List<LocalCoverItem>): LocalCoverItem? {
        // Games already claimed by a manual or saved item are not worth scanning for.
        val protectedIds = items.filter { it.manual || it.saved }.mapNotNull { it.target?.id }.toSet()
        val missing = games.filter { !it.covered && it.id !in protectedIds }
        if (missing.isEmpty()) return null
        val currentWinners = allocate(items).filter { it.target != null }.associateBy { it.target!!.id }
        return items.firstOrNull { item ->
            item.scan == null && needsScan(item) && missing.any { game ->
                val current = currentWinners[game.id]
                // A scan pays off only if the item could take a game nobody holds or beat its
                // current holder; scanning=true compares the candidate without its unscanned
                // bonus.
                current == null || preferred(item, current, game, true)
            }
        }
    }
    // Higher rank wins; an unscanned item gets a bonus point unless we are choosing what to scan.
    // Ties are broken by a stable key so the outcome does not depend on input order.
    private fun preferred(item: LocalCoverItem, previous: LocalCoverItem, game: LocalCoverTarget, scanning: Boolean = false) =
        rank(item.names, game) + (if (!scanning && item.scan == null) 1 else 0) >
            /**
             * Example: a scanned item of rank 2 against an unscanned holder of rank 1 scores 2
             * against 2, so the smaller stable key decides.
             */
            rank(previous.names, game) + (if (previous.scan == null) 1 else 0) ||
            rank(item.names, game) + (if (!scanning && item.scan == null) 1 else 0) ==
            rank(previous.names, game) + (if (previous.scan == null) 1 else 0) &&
            stableKey(item) < stableKey(previous)
    private fun stableKey(item: LocalCoverItem) = item.names.sorted().joinToString() + (item.hash ?: "") + item.uri

    @Synchronized fun decide(item: LocalCoverItem): LocalCoverNameDecision {
        // Names and scan lines are copied so a later change to the item's lists cannot alter the
        // cached evidence and hide a stale decision.
        val evidence = Evidence(item.names.toList(), item.scan?.copy(lines = item.scan.lines.toList()))
        decisions[item.id]?.let { cached -> if (cached.first == evidence) return cached.second }
        return recognize(item).also { decisions[item.id] = evidence to it }
    }

    private fun recognize(item: LocalCoverItem): LocalCoverNameDecision {
        val name = nameDecision(item.names)
        // Failed, skipped or empty scans add nothing, so the name decision stands.
        val scan = item.scan.takeIf { it?.failed == false && !it.skipped && it.lines.isNotEmpty() }
            ?: return name
        // Filename titles are offered as OCR hints only when the names found no target.
        val filenameEvidence = if (name.target == null) filenameTitles(item.names) else emptyList()
        val bookPage = subtitleBook.agreement(item.names, scan.lines)
        val ocr = titles.read(scan.lines, filenameEvidence, bookPage?.subtitle)
        if (ocr.strong.isEmpty()) return name
        if (ocr.blocked) return LocalCoverNameDecision(reason = LocalCoverReason.CONFLICT)
        val strong = nameDecision(ocr.strong)
        // When the strong OCR lines match nothing, that result replaces the name decision.
        if (strong.target == null) {
            return strong
        }
        val combined = nameDecision(ocr.all)
        // All lines must point at exactly the same set of game ids as the strong lines; for
        // example, strong {A} with all {A, B} yields CONFLICT.
        return if (combined.targets.map { it.id }.toSet() == strong.targets.map { it.id }.toSet()) combined
        else LocalCoverNameDecision(reason = LocalCoverReason.CONFLICT)
    }

    @Synchronized fun allocate(items: List<LocalCoverItem>): List<LocalCoverItem> {
        val seenSourceKeys = HashSet<String>()
        // Because of short-circuiting, only non-protected items register a sourceKey, so the first
        // automatic item per source is kept and later duplicates are dropped; manual and saved
        // items always pass.
        val inputs = items.filter { it.manual || it.saved || seenSourceKeys.add(it.sourceKey) }
        val protectedItems = inputs.filter { it.manual || it.saved }
        val protectedIds = protectedItems.mapNotNull { it.target?.id }.toSet()
        val automatic = inputs.filter { it.path != null && !it.manual && !it.saved }
        val matches = automatic.associate { it.id to decide(it) }
        val best = LinkedHashMap<String, Pair<LocalCoverItem, LocalCoverTarget>>()
        inputs.forEach { item ->
            matches[item.id]?.targets.orEmpty().forEach { game ->
                if (!game.covered && game.id !in protectedIds) {
                    // An item replaces the current holder only when preferred says it wins;
                    // otherwise the holder keeps the game.
                    best[game.id]?.let { current ->
                        if (!preferred(item, current.first, game)) return@forEach
                    }
                    best[game.id] = item to game
                }
            }
        }
        val usedIds = protectedItems.map { it.id }.toMutableSet()
        val allIds = inputs.map { it.id }.toSet()
        return inputs.flatMap { input ->
            if (input.path == null || input.manual || input.saved) listOf(input)
            else {
                // Sorting by game id fixes which won target keeps the original item id.
                val won = best.values.filter { it.first.id == input.id }
                    .map { it.second }
                    .sortedBy { it.id }
                if (won.isEmpty()) {
                    val decision = requireNotNull(matches[input.id])
                    // An item that matched games but lost every one reports NOT_SELECTED instead
                    // of its own reason.
                    listOf(input.copy(target = null, scan = null, reason = if (decision.targets.any()) LocalCoverReason.NOT_SELECTED else decision.reason))
                } else won.mapIndexed { rank, target ->
                    // Extra targets won by the same item get a deterministic id derived from source and target.
                    val id = if (rank > 0 || usedIds.contains(input.id)) generateSequence(0) { it + 1 }
                        .map { UUID.nameUUIDFromBytes("${input.sourceKey}:${target.id}:$it".toByteArray()).toString() }
                        .first { it !in usedIds && it !in allIds }
                    else input.id
                    // Counter suffixes 0, 1, 2 and so on are tried until the name-based UUID
                    // clashes with neither assigned nor input ids; recording it here keeps later
                    // copies from taking it.
                    usedIds += id
                    // Copies other than the original point sourceItemId at the sourceKey, and
                    // every copy drops its scan.
                    input.copy(
                        id = id,
                        target = target,
                        scan = null,
                        reason = LocalCoverReason.NONE,
                        sourceItemId = if (id == input.id) input.sourceItemId else input.sourceKey,
                    )
                }
            }
        }
    }

    /**
     * The list is copied for the key so a caller mutating its own list cannot change a cached
     * entry.
     */
    private fun nameDecision(names: List<String>) =
        namesCache.getOrPut(names.toList()) { evaluateNames(names) }

    /**
     * Ranks are cached per pair of copied names and game id.
     */
    private fun rank(names: List<String>, game: LocalCoverTarget) =
        ranks.getOrPut(names.toList() to game.id) { preference(names, game) }
}
