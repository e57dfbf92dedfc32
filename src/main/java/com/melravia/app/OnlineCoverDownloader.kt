/*
 * Provides no online covers: sourceUrl returns null, and download always throws an IOException
 * saying that only local cover selection is supported.
 */
package com.melravia.app

import java.io.IOException

class OnlineCoverDownloader(
    @Suppress("UNUSED_PARAMETER") coverStorage: CoverStorage,
    @Suppress("UNUSED_PARAMETER") sourceHealth: CoverSourceHealthStore,
) {
    fun sourceUrl(candidate: CoverCandidate): String? = null

    fun download(game: GameEntry, candidate: CoverCandidate): CoverStorage.CoverResult {
        throw IOException("本版本支持选择本地封面，不提供在线图片下载。")
    }
}
