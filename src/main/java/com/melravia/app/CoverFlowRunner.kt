/*
 * Takes one game's cover through matching, network checks, download and apply, and saves each
 * outcome as a CoverFlowResult in CoverFlowStore so observers can follow every stage. run first
 * looks up the game in GameLibrary and returns early when a usable cover already exists. It then
 * calls the injected prepare, the CoverFlowPolicy resolution, the network probe and the download,
 * in that order. The network is probed once before a candidate is selected and again just before
 * downloading. Any exception becomes a FAILED or UNAVAILABLE result, with a retry time from
 * CoverAttemptStore when the failing entry has a database title.
 */
package com.melravia.app

/**
 * network returns the pair (connected, metered), destructured in that order before each network
 * decision.
 */
internal class CoverFlowRunner(
    private val library: GameLibrary,
    private val store: CoverFlowStore,
    private val attempts: CoverAttemptStore,
    private val network: () -> Pair<Boolean, Boolean>,
    private val prepare: (GameEntry) -> GameEntry?,
    private val download: (GameEntry, CoverCandidate) -> CoverStorage.CoverResult
) {
    /**
     * manual skips both usable-cover shortcuts and the retry backoff, and consent allows downloads
     * on a metered network. Every result except the missing-game one is also written to the store.
     */
    fun run(id: String, consent: Boolean = false, manual: Boolean = false): CoverFlowResult {
        val found = library.findById(id)
            ?: return CoverFlowResult(CoverFlowState.UNAVAILABLE, "游戏已移除")
        // The stored message is reused only when the previous state was COMPLETE with a non-null
        // message; otherwise the message depends on whether the cover is local.
        if (!manual && CoverStorage.isUsable(found.customCoverPath)) {
            val old = store.get(id)
            val message = old?.message
            return if (old?.state == CoverFlowState.COMPLETE && message != null) {
                CoverFlowResult(CoverFlowState.COMPLETE, message)
            } else {
                CoverFlowResult(CoverFlowState.COMPLETE, if (found.coverOrigin == CoverOrigin.LOCAL) "保留本地封面" else "封面可用")
            }.also { store.put(id, it) }
        }
        // Entry a failure is recorded against; it advances as matching gets further.
        var failed: GameEntry = found
        return try {
            // MATCHING is saved before prepare runs so observers see progress; if a later step
            // throws, the catch block overwrites it.
            store.put(id, CoverFlowResult(CoverFlowState.MATCHING, "正在匹配本游戏，不影响 ROM 导入与游玩"))
            val resolved = prepare(found) ?: return CoverFlowResult(
                CoverFlowState.UNAVAILABLE, "无法识别，请上传本地封面"
            ).also { store.put(id, it) }
            // From here on, failures are recorded against the prepared entry rather than the raw
            // library entry.
            failed = resolved
            when (val resolution = CoverFlowPolicy.resolution(resolved)) {
                is CoverCandidateResolution.AutoSelected -> {
                    val (connected, metered) = network()
                    if (!connected) {
                        return CoverFlowResult(CoverFlowState.OFFLINE, "联网后返回游戏库会重试；也可上传本地封面").also { store.put(id, it) }
                    }
                    if (!CoverFlowPolicy.networkAllowed(connected, metered, consent)) {
                        return CoverFlowResult(CoverFlowState.CONSENT, "当前网络可能计费，未经确认不会下载").also { store.put(id, it) }
                    }
                    val selected = library.selectCoverCandidate(id, resolution.candidate)
                    failed = selected
                    // The selected entry may already carry a usable cover, so non-manual runs keep
                    // it instead of downloading over it.
                    if (!manual && CoverStorage.isUsable(selected.customCoverPath)) {
                        return CoverFlowResult(CoverFlowState.COMPLETE, "保留较新的封面").also { store.put(id, it) }
                    }
                    val failure = attempts.currentFailure(selected)
                    // Backoff: a non-manual run does not download while a recorded failure's
                    // retryAt is still in the future, and it reports RETRY with that time.
                    if (!manual && failure != null && failure.retryAt > System.currentTimeMillis()) {
                        return CoverFlowResult(CoverFlowState.RETRY, failure.summary, failure.retryAt).also { store.put(id, it) }
                    }
                    // The network may have changed since the first check.
                    val (freshConnected, freshMetered) = network()
                    if (!freshConnected) {
                        return CoverFlowResult(CoverFlowState.OFFLINE, "网络已断开，未开始下载").also { store.put(id, it) }
                    }
                    if (!CoverFlowPolicy.networkAllowed(freshConnected, freshMetered, consent)) {
                        return CoverFlowResult(CoverFlowState.CONSENT, "网络已变为计费网络，请确认后重试").also { store.put(id, it) }
                    }
                    val result = download(selected, resolution.candidate)
                    // If the library refuses the apply, retryAt is Long.MAX_VALUE, so no scheduled
                    // retry time is ever reached.
                    if (!library.applyDownloadedCover(selected, resolution.candidate, result.path)) {
                        return CoverFlowResult(CoverFlowState.FAILED, "游戏或封面选择已改变，未覆盖新内容；请刷新后重试", Long.MAX_VALUE)
                            .also { store.put(id, it) }
                    }
                    // A successful apply clears the attempt history, which resets the backoff
                    // checked earlier.
                    attempts.clear(selected)
                    // This COMPLETE result, like the CHOICE and UNAVAILABLE ones, is stored by the
                    // trailing also after the when.
                    CoverFlowResult(CoverFlowState.COMPLETE, CoverFlowPolicy.confidence(resolution.candidate))
                }
                is CoverCandidateResolution.ConfirmationRequired -> CoverFlowResult(
                    CoverFlowState.CHOICE, "有 ${resolution.candidates.size} 个候选，请确认区域与版本"
                )
                CoverCandidateResolution.Unavailable -> CoverFlowResult(
                    CoverFlowState.UNAVAILABLE, "没有匹配资源，可上传本地封面或稍后重新匹配"
                )
            }.also { store.put(id, it) }
        } catch (error: Exception) {
            // Walks the cause chain for at most 8 throwables, keeps the non-null messages, drops
            // duplicates, joins them with " · " and cuts the text to 160 characters. For example,
            // "timeout" wrapping a cause also called "timeout" yields just "timeout".
            val message = generateSequence<Throwable>(error) { it.cause }.take(8).mapNotNull { it.message }
                .distinct().joinToString(" · ").take(160)
                .ifBlank { "下载失败，可重试或上传本地封面" }
            // A failure is recorded only for entries with a database title. runCatching turns a
            // failing record or read into null instead of masking the original error.
            val record = if (failed.databaseTitle != null) {
                runCatching {
                    attempts.recordFailure(failed, RuntimeException(message, error))
                    attempts.currentFailure(failed)
                }.getOrNull()
            } else {
                null
            }
            CoverFlowResult(
                if (CoverRetryPolicy.classify(error) == CoverFailureKind.NOT_FOUND)
                    CoverFlowState.UNAVAILABLE else CoverFlowState.FAILED,
                message,
                record?.retryAt ?: (System.currentTimeMillis() + 86_400_000L)
            ).also { store.put(id, it) }
        }
    }
}
