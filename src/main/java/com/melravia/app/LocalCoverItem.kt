/*
 * Describes one cover image from its uri and names, through optional target, path, hash, scan and
 * save state. Unset optional fields default to null, false or NONE.
 */
package com.melravia.app

data class LocalCoverItem(
    val id: String,
    val uri: String,
    val names: List<String>,
    val path: String? = null,
    val hash: String? = null,
    val target: LocalCoverTarget? = null,
    val manual: Boolean = false,
    val saved: Boolean = false,
    val preparedPath: String? = null,
    val reason: LocalCoverReason = LocalCoverReason.NONE,
    val ocrQueued: Boolean = false,
    val scan: CoverTextScan? = null,
    val sourceItemId: String? = null
) {
    /**
     * Uses sourceItemId when it is set and falls back to this item's own id, so keyed items group
     * under that source id.
     */
    val sourceKey: String get() = sourceItemId ?: id
}
