/*
 * Holds the outcome of one batch import over a directory tree. The derived lists give the added
 * games and the failed URIs to retry, summary() renders the counts as text, and mergeRetry folds a
 * retry run back into the earlier report.
 */
package com.melravia.app

data class BatchImportReport(
    val treeUri: String,
    val items: List<BatchImportItem>,
    val cancelled: Boolean = false,
    val issue: String? = null,
    val finishedAt: Long = System.currentTimeMillis(),
    val notice: String? = null,
    val nameChoice: ImportNameChoice? = null,
) {
    /**
     * Entries that share a gameId collapse to the first one, so all ADDED items with a null gameId
     * count as one.
     */
    val added: List<BatchImportItem> get() = items
        .filter { it.status == BatchImportStatus.ADDED }
        .distinctBy { it.gameId }
    /**
     * An insertion-ordered set, so a retry visits failed URIs in report order without repeats.
     */
    val retryUris: Set<String> get() = items
        .filter { it.status == BatchImportStatus.FAILED }
        .mapTo(linkedSetOf()) { it.uri }

    fun summary(): String = buildString {
        append(
            when {
                cancelled -> "已取消（保留已完成项）"
                // An issue while some items already have a game means partial success that still
                // needs attention, not a full stop.
                issue != null && items.any { it.gameId != null } -> "批量导入结果（需处理）"
                issue != null -> "任务已停止"
                else -> "批量导入完成"
            }
        )
        if (items.isEmpty() && issue == null && !cancelled) append("\n所选目录没有 GBA/ZIP 文件")
        BatchImportStatus.values()
            .map { status -> status to items.count { it.status == status } }
            .filter { (status, count) -> count > 0 || status in listOf(
                BatchImportStatus.ADDED,
                BatchImportStatus.EXISTING,
                BatchImportStatus.FAILED,
            ) }
            .chunked(3)
            .forEach { rows ->
                append("\n")
                append(rows.joinToString(" · ") { (status, count) -> "${status.label}：$count" })
            }
        issue?.let { append("\n\n").append(it) }
        notice?.let { append("\n\n").append(it) }
    }

    // Retried items replace earlier entries with the same URI; new URIs are appended.
    fun mergeRetry(next: BatchImportReport): BatchImportReport {
        val replacements = next.items.associateBy { it.uri }
        // Example: old items A and B plus retry items B' and C merge to A, B', C.
        val merged = items.map { replacements[it.uri] ?: it } +
            next.items.filter { new -> items.none { it.uri == new.uri } }
        return next.copy(
            items = merged,
            nameChoice = nameChoice ?: next.nameChoice,
        )
    }
}
