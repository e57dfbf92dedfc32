/*
 * Combines a cancelled scan's new entries with previous entries for documents it never reached; on
 * duplicate URIs the new entry wins.
 */
package com.melravia.app

/** 取消扫描时只延续未处理文件的旧索引，保留已完成的新条目。*/
object RomScanIndexCommitPolicy {
  fun mergeAfterCancellation(
    retained: List<RomScanIndex.Entry>,
    previous: Map<String, RomScanIndex.Entry>,
    unprocessedDocumentUris: Set<String>,
  ): List<RomScanIndex.Entry> =
    (retained + unprocessedDocumentUris.mapNotNull { previous[it] })
      .distinctBy { it.documentUri }
}
