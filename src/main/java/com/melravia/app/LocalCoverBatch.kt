/*
 * Holds an immutable batch that pairs local cover images with targets and moves it through its
 * phases. Each change returns a copy checked by validate, which throws when a rule is broken.
 * pair, unpair and undoLast work only in PAIRING and keep the undo history of manual pairs in step
 * with them. finish needs every targeted item saved and gives each leftover item a reason.
 * abandonUnsaved, from SAVING, clears unsaved targets first and then finishes.
 */
package com.melravia.app

data class LocalCoverBatch(
    val id: String,
    val phase: LocalCoverPhase,
    val items: List<LocalCoverItem> = emptyList(),
    val tree: String? = null,
    val enumerated: Boolean = true,
    val sourceCount: Int = items.map { it.sourceKey }.distinct().size,
    val undo: List<String> = emptyList(),
    val error: LocalCoverReason = LocalCoverReason.NONE,
    val finishRequested: Boolean = false,
    val revision: Long = 0,
) {
    val finished get() = phase == LocalCoverPhase.FINISHED
    // An item is pending when it has a target but is not yet saved. finish refuses to run while
    // any remain.
    val pending get() = items.filter { it.target != null && !it.saved }

    // Most recently paired first (by undo history), then the remaining manual pairs in reverse order.
    val manualPairs: List<LocalCoverItem>
        get() {
            val pairs = pending.filter { it.manual }.associateBy { it.id }
            // Reversing before distinct keeps each id at its latest position. For undo [a, b], b
            // comes before a.
            val ordered = undo.asReversed().distinct().mapNotNull(pairs::get)
            return ordered + pairs.values.filterNot { it.id in undo }.asReversed()
        }
    val unmatched: List<LocalCoverItem>
        get() = items.filter {
            // Only one item is returned for each sourceKey.
            it.path != null && it.target == null &&
                it.reason !in setOf(LocalCoverReason.ALREADY_COVERED, LocalCoverReason.NOT_SELECTED)
        }.distinctBy { it.sourceKey }
    val savedCount get() = items.count { it.saved }
    val autoCount get() = items.count { it.target != null && !it.manual }
    val invalidCount get() = items.filter { it.path == null }.distinctBy { it.sourceKey }.size
    val imageCount get() = items.map { it.sourceKey }.distinct().size
    val duplicateCount get() = (sourceCount - imageCount).coerceAtLeast(0)
    val occupied get() = items.mapNotNull { it.target?.id }.toSet()

    fun validate(): LocalCoverBatch {
        // The batch holds at most 100 distinct images.
        require(id.isNotBlank() && imageCount <= 100 && sourceCount >= imageCount)
        require(items.map { it.id }.distinct().size == items.size)
        require(items.none { it.sourceItemId == it.id })
        // Items that share a sourceKey must share one uri. Among their unsaved items there may be
        // at most one path and one hash.
        require(items.groupBy { it.sourceKey }.values.all { group ->
            group.map { it.uri }.distinct().size == 1 &&
                group.filterNot { it.saved }.mapNotNull { it.path }.distinct().size <= 1 &&
                group.filterNot { it.saved }.mapNotNull { it.hash }.distinct().size <= 1
        })
        require(items.all {
            // A saved item must have both a target and a preparedPath.
            it.names.isNotEmpty() && (!it.saved || it.target != null && it.preparedPath != null)
        })
        // No two items may point at the same target id.
        require(occupied.size == items.count { it.target != null })
        require(!finished || pending.isEmpty())
        // Every undo entry must name an item that is manual and unsaved.
        undo.forEach { id -> require(items.any { it.id == id && it.manual && !it.saved }) }
        return this
    }

    fun pair(itemId: String, target: LocalCoverTarget): LocalCoverBatch {
        check(phase == LocalCoverPhase.PAIRING && !target.covered && target.id !in occupied)
        // single throws if the id is missing or appears more than once.
        val item = items.single { it.id == itemId }
        check(item.path != null && item.target == null)
        return copy(
            items = items.map {
                if (it.id == itemId) it.copy(target = target, manual = true, reason = LocalCoverReason.NONE) else it
            },
            undo = undo + itemId,
            error = LocalCoverReason.NONE,
        ).validate()
    }

    fun undoLast(): LocalCoverBatch {
        check(phase == LocalCoverPhase.PAIRING)
        // With an empty history, the same instance is returned unchanged.
        return undo.lastOrNull()?.let(::unpair) ?: this
    }

    fun unpair(itemId: String): LocalCoverBatch {
        check(phase == LocalCoverPhase.PAIRING)
        val item = items.single { it.id == itemId }
        check(item.manual && !item.saved && item.target != null)
        return copy(
            items = items.map {
                if (it.id == itemId) {
                    it.copy(target = null, manual = false, saved = false, reason = LocalCoverReason.NONE)
                } else it
            },
            undo = undo.filter { it != itemId },
            error = LocalCoverReason.NONE,
        ).validate()
    }

    fun finish(): LocalCoverBatch {
        // There is no phase check here, so finish can run from any phase once pending is empty.
        check(pending.isEmpty())
        val currentItems = items.map {
            // Saved items and items that already have a reason are kept as they are. Others get
            // NOT_RECEIVED when they have no path, otherwise NAME_UNCLEAR.
            if (it.saved || it.reason != LocalCoverReason.NONE) it
            else it.copy(
                reason = if (it.path == null) LocalCoverReason.NOT_RECEIVED
                else LocalCoverReason.NAME_UNCLEAR,
            )
        }
        return copy(
            phase = LocalCoverPhase.FINISHED,
            items = currentItems,
            undo = emptyList(),
            error = LocalCoverReason.NONE,
            finishRequested = true,
        ).validate()
    }

    fun abandonUnsaved(): LocalCoverBatch {
        check(phase == LocalCoverPhase.SAVING)
        return copy(
            items = items.map {
                // Clearing these targets empties pending, so the check in finish passes.
                if (!it.saved && it.target != null) {
                    it.copy(target = null, manual = false, saved = false, reason = LocalCoverReason.NOT_SAVED)
                } else it
            },
            undo = emptyList(),
        ).finish()
    }
}
