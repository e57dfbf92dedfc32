package com.melravia.app

import kotlin.math.abs

/**
 * Age windows use 0 until 2_592_000_000 ms, or 30 days: an entry stamped after now, or exactly 30
 * days old, falls outside.
 */
object SaveRecoveryPolicy {
    /** Both clocks must move forward and their deltas must agree within two minutes. */
    fun clockStable(
        wallBefore: Long,
        elapsedBefore: Long,
        wall: Long,
        elapsed: Long,
    ): Boolean = wall >= wallBefore && elapsed >= elapsedBefore &&
        abs((wall - wallBefore) - (elapsed - elapsedBefore)) <= 120_000L
    /** Content equality as defined by [SaveContentIdentity]. */
    fun same(
        a: SaveManagementModel.Entry,
        b: SaveManagementModel.Entry,
    ): Boolean = SaveContentIdentity.same(a, b)

    /** A recent deleted or replaced entry is shown unless a healthy non-copy
     * active entry already holds the same content. */
    fun visible(
        item: SaveManagementModel.Removed,
        active: List<SaveManagementModel.Entry>,
        now: Long,
    ): Boolean = item.reason in listOf("已删除", "被替换") &&
        now - item.at in 0 until 2_592_000_000L &&
        active.none {
            // Copies never hide a recovery entry; only a non-copy with no issues does.
            it.kind != SaveManagementModel.Kind.SAV_COPY && it.issue.isEmpty() &&
                same(it, item.entry)
        }

    /**
     * A copy is needed unless a pending change already targets the same
     * content or a recent replacement recovery already holds it.
     */
    fun needsCopy(
        old: SaveManagementModel.Entry,
        active: List<SaveManagementModel.Entry>,
        changes: List<SaveManagementModel.Change>,
        history: List<SaveManagementModel.Removed>,
        now: Long,
    ): Boolean = changes.none {
        // Targets that are removed or have issues cannot stand in for the copy.
        it.target.let { target ->
            target != null && target.removedAt == null && target.issue.isEmpty() && same(target, old)
        }
    } && history.none {
        // Only replacements count here; a deleted entry does not make the copy unnecessary.
        it.reason == "被替换" && now - it.at in 0 until 2_592_000_000L &&
            it.entry.issue.isEmpty() && same(it.entry, old)
    }
}
