/*
 * Turns selected URIs into batch import items, capped at MAX_FILES. createItems builds PENDING
 * items. itemsToImport picks the PENDING or FAILED items, optionally only those whose URIs are in
 * retryUris. mergeCheckpoint folds updates back into the existing list.
 */
package com.melravia.app

object SelectedRomImportPolicy {
    const val MAX_FILES = 100

    fun createItems(
        uris: List<String>,
        targetId: String? = null
    ): List<BatchImportItem> {
        // Any non-null targetId throws.
        require(targetId == null)
        // Duplicates are dropped before the count check, so 101 picks with one repeat still pass.
        val unique = uris.distinct()
        require(unique.isNotEmpty())
        require(unique.size <= MAX_FILES) {
            "GBA/ZIP \u6587\u4ef6\u8d85\u8fc7 100 \u4e2a\uff0c\u672c\u8f6e\u5c1a\u672a\u5bfc\u5165\u3002\u8bf7\u5206\u522b\u9009\u62e9\u66f4\u5c0f\u7684\u5b50\u76ee\u5f55\uff0c\u6bcf\u6b21\u4e0d\u8d85\u8fc7 100 \u4e2a\u3002"
        }
        return unique.map { BatchImportItem(it, "", BatchImportStatus.PENDING) }
    }

    fun itemsToImport(
        existingItems: List<BatchImportItem>,
        retryUris: Set<String>? = null
    ): List<BatchImportItem> {
        require(existingItems.size <= MAX_FILES) {
            "GBA/ZIP \u6587\u4ef6\u8d85\u8fc7 100 \u4e2a\uff0c\u672c\u8f6e\u5c1a\u672a\u5bfc\u5165\u3002\u8bf7\u5206\u522b\u9009\u62e9\u66f4\u5c0f\u7684\u5b50\u76ee\u5f55\uff0c\u6bcf\u6b21\u4e0d\u8d85\u8fc7 100 \u4e2a\u3002"
        }
        // A null retryUris retries every PENDING or FAILED item; an empty set retries none.
        return existingItems.filter { item ->
            retryable(item) && (retryUris == null || item.uri in retryUris)
        }
    }

    fun mergeCheckpoint(
        existingItems: List<BatchImportItem>,
        updates: List<BatchImportItem>
    ): List<BatchImportItem> {
        // If updates repeat a URI, the last one wins for existing items.
        val unique = updates.associateBy { update -> update.uri }
        val known = existingItems.map { item -> item.uri }.toHashSet()
        // An item not PENDING or FAILED is kept even if an update names its URI.
        val merged = existingItems.map { item ->
            if (retryable(item)) unique[item.uri] ?: item else item
        }
        // Each update whose URI is absent from existingItems is appended, in update order.
        return merged + updates.filterNot { item -> item.uri in known }
    }

    private fun retryable(item: BatchImportItem): Boolean =
        item.status == BatchImportStatus.PENDING || item.status == BatchImportStatus.FAILED
}
