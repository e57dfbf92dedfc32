/*
 * Runs at most one ROM import task at a time and keeps it recoverable by saving each persisted
 * state change through ImportOperationStore. Construction queues a library reconciliation on a
 * single background thread, and picking or resuming is refused until that finishes without issues.
 * A task moves through pick, optionally chooseNames, then startSingle, startFiles or startBatch
 * into launch, which runs single or batch on the executor. Persisted changes go through update,
 * which bumps revision, saves, then publishes to subscribers on the main thread. Each delivery
 * reads the operation current at the moment it runs, so listeners see the latest state, not a
 * snapshot.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors

class ImportOperationCoordinator private constructor(context: Context) {
    /**
     * The application context is kept so the process-wide instance does not hold on to whatever
     * context the first caller passed.
     */
    private val app = context.applicationContext
    private val store = ImportOperationStore(app)
    private val library = GameLibrary(app)
    private val database = GbaGameDatabase(app)
    private val importer = RomImporter(app, library, database)
    private val scanner = RomFolderScanner(
        app,
        importer,
        library,
        RomScanIndex(app)
    )
    /**
     * One thread serializes all background work: the recovery queued in init runs before any
     * import launched later, and two imports never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by a fresh token per subscription, so the same lambda can subscribe twice and each
     * unsubscribe removes only its own entry; the linked map keeps delivery in subscription order.
     */
    private val listeners = linkedMapOf<Any, (ImportOperation?) -> Unit>()
    /**
     * Loaded synchronously so current() has a value before recovery finishes; a load failure
     * leaves null instead of failing construction, and recoverLibrary later replaces it.
     */
    @Volatile private var operation = runCatching { store.load() }.getOrNull()
    /**
     * Token of the run started by the latest launch; cancel() signals it. Read and written under
     * the instance monitor.
     */
    private var cancellation: RomScanCancellationToken? = null

    @Volatile var recoveryFinished = false
        private set
    @Volatile var recoveryFailed = false
        private set
    @Volatile var recoveryAcknowledged = false
        private set
    @Volatile var recoveryMessage: String? = null
        private set

    init {
        recoverLibrary()
    }

    fun acknowledgeRecovery() { recoveryAcknowledged = true; publish() }

    /**
     * Clears the finished and acknowledged flags and publishes first, so listeners see recovery as
     * in progress, then reloads the stored task, reconciles the library and converts the task with
     * afterProcessDeath on the executor.
     */
    fun recoverLibrary() {
        recoveryFinished = false
        recoveryAcknowledged = false
        publish()
        executor.execute {
            try {
                val loaded = store.load()
                val report = ManagedRomReconciler(app, library, database).reconcile()
                val recovered = loaded?.afterProcessDeath()
                // Saved only when afterProcessDeath returned something different, so an unchanged
                // record is not rewritten.
                if (recovered != null && recovered != loaded) store.save(recovered)
                operation = recovered
                // Any reconciliation issue marks recovery as failed, which makes pick and resume
                // throw.
                recoveryFailed = report.issues.isNotEmpty()
                // A clean run with nothing changed, missing, invalid or retained leaves the
                // message null, so nothing is shown.
                recoveryMessage =
                    if (report.changed || report.missing > 0 || report.invalid > 0 ||
                        report.retainedTemporary > 0 || report.retainedCovers > 0 ||
                        recoveryFailed
                    ) report.summary() else null
            } catch (error: Exception) {
                // Because the exception skips the assignment of operation, the value loaded in the
                // constructor stays current.
                recoveryFailed = true
                recoveryMessage =
                    "游戏库对账未完成：${error.message}。原数据保留，请勿清空应用数据。"
            } finally {
                // Runs on success and failure alike, so waiting listeners are always told recovery
                // is over.
                recoveryFinished = true
                publish()
            }
        }
    }

    fun current(): ImportOperation? = operation

    /**
     * Returns an unsubscribe function. The first delivery is posted rather than called, and looks
     * the listener up again when it runs, so unsubscribing before it runs suppresses it.
     */
    fun subscribe(listener: (ImportOperation?) -> Unit): () -> Unit {
        val token = Any()
        synchronized(listeners) { listeners[token] = listener }
        main.post { synchronized(listeners) { listeners[token] }?.invoke(operation) }
        return { synchronized(listeners) { listeners.remove(token) } }
    }

    private fun publish() {
        // Keys are copied under the lock so posting does not hold it; each post re-reads the
        // listener and the operation when it runs, so removed listeners are skipped and several
        // quick publishes may deliver the same latest state.
        val tokens = synchronized(listeners) { listeners.keys.toList() }
        tokens.forEach { token ->
            main.post {
                synchronized(listeners) { listeners[token] }?.invoke(operation)
            }
        }
    }

    /**
     * Throws when no task exists. The new value is saved before it is assigned, so memory never
     * runs ahead of storage, and a failing save leaves operation unchanged. Example: revision 4
     * becomes 5 on whatever the transform returns.
     */
    @Synchronized private fun update(transform: ImportOperation.() -> ImportOperation): ImportOperation {
        val current = requireNotNull(operation)
        val updated = current.transform().let { it.copy(revision = it.revision + 1L) }
        store.save(updated)
        operation = updated
        // Only an unacknowledged terminal result reaches the feedback session; a later acknowledge
        // sets acknowledged first, so it does not report again.
        if (updated.terminal && !updated.acknowledged) {
            AppFeedback.session.complete(updated)
            AppFeedback.session.refreshNameSuggestions(app, library.all())
        }
        publish()
        return updated
    }

    /**
     * Progress ticks bump revision and publish but are not saved, keeping frequent updates off
     * storage; they are dropped when there is no task or it is not running.
     */
    @Synchronized private fun showProgress(progress: RomScanProgress) {
        val current = operation ?: return
        if (!current.running) return
        operation = current.copy(progress = progress, revision = current.revision + 1L)
        publish()
    }

    @Synchronized
    fun pick(kind: ImportKind, targetId: String? = null): ImportOperation {
        check(recoveryFinished && !recoveryFailed) { "请先完成游戏库启动对账" }
        val current = operation
        check(current == null || current.acknowledged || current.state == ImportState.PICKING) {
            "请先处理当前导入任务"
        }
        if (current?.state == ImportState.PICKING) {
            check(current.kind == kind && current.targetId == targetId) {
                "上次文件选择尚未结束，请先取消或继续"
            }
            return current
        }
        val created =
            LibraryStatePreferences.transaction(app) {
                // error() throws inside the transaction, so no task is saved while the cover batch
                // blocks writes.
                if (LocalCoverBatchStore(app).blocksOtherWrites())
                    error(UiStrings.get(app, R.string.cb_busy))
                ImportOperation(kind = kind, targetId = targetId).also(store::save)
            }
        // Assigned only after the transaction returns, so a failed save leaves the previous
        // operation in place.
        operation = created
        AppFeedback.session.begin(created.id)
        publish()
        return created
    }

    @Synchronized fun chooseNames(choice: ImportNameChoice) {
        // Throws unless a picker is open; the choice is saved with the task and passed to the
        // importer later.
        check(operation?.state == ImportState.PICKING)
        update { copy(nameChoice = choice) }
    }

    @Synchronized fun cancelPicker() {
        // Calls outside picking are ignored. Marking it acknowledged keeps update from handing the
        // cancelled picker to the feedback session and lets the next pick proceed.
        if (operation?.state != ImportState.PICKING) return
        update { copy(state = ImportState.CANCELLED, message = "已取消选择，未导入文件", acknowledged = true) }
    }

    @Synchronized
    fun startSingle(uri: android.net.Uri, name: String, targetId: String?, warning: String? = null) {
        // Without an open picker a SINGLE task is created here; either way kind and target must
        // match, and the check throws before anything is written.
        val current =
            operation?.takeIf { it.state == ImportState.PICKING } ?: pick(ImportKind.SINGLE, targetId)
        check(current.kind == ImportKind.SINGLE && current.targetId == targetId) { "文件选择目标与任务不一致，未导入" }
        update {
            copy(
                uri = uri.toString(), name = name,
                items = listOf(BatchImportItem(uri.toString(), name, BatchImportStatus.PENDING)),
                enumerated = true, warning = warning
            )
        }
        // Single imports ignore the retry set, so null is passed.
        launch(null)
    }

    @Synchronized fun startFiles(uris: List<android.net.Uri>, warning: String? = null) {
        // The items are built from the open picker's target; with no picker the target is null.
        val current = operation?.takeIf { it.state == ImportState.PICKING }
        val files = uris.map(android.net.Uri::toString)
        val items = SelectedRomImportPolicy.createItems(files, current?.targetId)
        val task = current ?: pick(ImportKind.SINGLE)
        // Only an untargeted SINGLE picker may become a file batch. Setting uri to null is what
        // makes batch use scanSelectedFiles instead of the folder scanner.
        check(task.kind == ImportKind.SINGLE && task.targetId == null)
        update {
            copy(
                kind = ImportKind.BATCH, uri = null, name = "",
                items = items, enumerated = true, warning = warning
            )
        }
        launch(null)
    }

    @Synchronized fun startBatch(
        uri: android.net.Uri,
        warning: String? = null,
        previous: BatchImportReport? = null
    ) {
        // With a previous report its items count as already enumerated, its name choice is kept
        // and only its retry URIs are imported again; without one the item list is empty and the
        // folder is scanned fresh.
        val current =
            operation?.takeIf { it.state == ImportState.PICKING } ?: pick(ImportKind.BATCH)
        check(current.kind == ImportKind.BATCH)
        update {
            copy(
                uri = uri.toString(), name = "文件夹导入", items = previous?.items.orEmpty(),
                enumerated = previous != null, warning = warning,
                nameChoice = previous?.nameChoice ?: nameChoice
            )
        }
        launch(previous?.retryUris)
    }

    @Synchronized
    fun resume(id: String) {
        check(recoveryFinished && !recoveryFailed) { "请先完成游戏库启动对账" }
        val current = requireNotNull(operation)
        check(current.id == id && current.state == ImportState.INTERRUPTED)
        AppFeedback.session.begin(current.id)
        // Only a batch whose items were enumerated can retry selectively, e.g. items A IMPORTED, B
        // FAILED, C PENDING give the set {B, C}; null makes the whole source run again.
        val items = if (current.kind == ImportKind.BATCH && current.enumerated) {
            current.items
                .filter { it.status in setOf(BatchImportStatus.PENDING, BatchImportStatus.FAILED) }
                .mapTo(linkedSetOf()) { it.uri }
        } else null
        launch(items)
    }

    @Synchronized fun cancel() {
        val current = operation ?: return
        // A running task is marked CANCELLING and its token signalled; work stops between files,
        // not inside one. Interrupted or picking tasks end at once, and any other state is left
        // alone.
        when {
            current.running -> {
                update { copy(state = ImportState.CANCELLING, message = "取消已请求，当前文件完成后停止；已提交项保留") }
                cancellation?.cancel()
            }
            current.state == ImportState.INTERRUPTED || current.state == ImportState.PICKING ->
                update { copy(state = ImportState.CANCELLED, message = "已结束本次导入；已完成游戏和原文件保留") }
        }
    }

    @Synchronized fun acknowledge(id: String) {
        // Throws unless the id matches and the task has already ended.
        check(operation?.id == id && operation?.terminal == true)
        update { copy(acknowledged = true) }
    }

    @Synchronized
    private fun launch(retryUris: Set<String>?) {
        // Moves the task to RUNNING inside the library transaction; revision is bumped by hand
        // because this path bypasses update, and acknowledged is reset so the eventual result is
        // reported.
        val started =
            LibraryStatePreferences.transaction(app) {
                check(!LocalCoverBatchStore(app).blocksOtherWrites()) { UiStrings.get(app, R.string.cb_busy) }
                requireNotNull(operation)
                    .copy(
                        state = ImportState.RUNNING, message = null,
                        acknowledged = false, revision = operation!!.revision + 1
                    ).also(store::save)
            }
        operation = started
        AppFeedback.session.begin(started.id)
        publish()
        // A fresh token per run means cancelling later affects only this run.
        val cancellationToken = RomScanCancellationToken()
        cancellation = cancellationToken
        executor.execute {
            try {
                when {
                    started.kind == ImportKind.SINGLE ->
                        single(started, cancellationToken)
                    else -> batch(started, cancellationToken, retryUris)
                }
            } catch (error: Exception) {
                // An exception escaping single or batch ends as CANCELLED if cancellation was
                // requested, else INTERRUPTED so it can be resumed.
                runCatching {
                    update {
                        copy(
                            state = if (cancellationToken.isCancelled) {
                                ImportState.CANCELLED
                            } else ImportState.INTERRUPTED,
                            message = "任务中断：${error.message ?: "无法继续"}；已完成项保留。" +
                                "来源授权失效时请结束本次，再重新选择来源。"
                        )
                    }
                }.onFailure {
                    // When even update fails, the state changes only in memory, without a revision
                    // bump or save, and is published so the UI still leaves RUNNING.
                    operation = operation?.copy(
                        state = ImportState.INTERRUPTED,
                        message = "任务记录无法写入，请检查存储空间。已完成项保留；当前状态尚未落盘。"
                    )
                    publish()
                }
            } finally {
                // Cleared only if no newer launch has replaced the token in the meantime.
                synchronized(this) { if (cancellation === cancellationToken) cancellation = null }
            }
        }
    }

    /**
     * An outcome name missing from BatchImportStatus makes valueOf throw inside onSuccess; that
     * escapes runCatching and is handled by launch's catch.
     */
    private fun single(request: ImportOperation, token: RomScanCancellationToken) {
        if (token.isCancelled) {
            update { copy(state = ImportState.CANCELLED, message = "已取消，未开始复制") }
            return
        }
        update { copy(progress = RomScanProgress(RomScanPhase.IMPORTING, 1, 0, 1, 0, 0, 0)) }
        runCatching {
            importer.import(
                Uri.parse(requireNotNull(request.uri)),
                request.name,
                request.targetId,
                nameChoice = request.nameChoice
            ) { latest ->
                update { copy(name = latest, items = listOf(BatchImportItem(request.uri!!, latest, BatchImportStatus.PENDING))) }
            }
        }.onSuccess { result ->
            library.flushImportCheckpoint()
            // A cover enqueue failure becomes a warning; the import still counts as succeeded.
            val startupCover = runCatching {
                CoverFlowStore(app).enqueue(listOf(result.game.id))
            }.exceptionOrNull()?.let { "封面任务未登记，可在详情重试" }
            update {
                copy(
                    state = ImportState.SUCCEEDED, name = result.sourceName,
                    items = listOf(BatchImportItem(request.uri!!, result.sourceName, BatchImportStatus.valueOf(result.outcome.name), result.game.id)),
                    historicalIdentityUnavailable = result.historicalIdentityUnavailable,
                    progress = RomScanProgress(RomScanPhase.COMPLETED, 1, 1, 1),
                    message = if (token.isCancelled) "取消请求到达时当前文件已完成，游戏已保留" else null,
                    warning = listOfNotNull(warning, result.sourceNotice, startupCover)
                        .distinct().joinToString("\n").ifBlank { null }
                )
            }
        }.onFailure { error ->
            update {
                // Here name is the task's current name, possibly updated by the callback above; a
                // blank name falls back to a fixed label.
                copy(
                    state = if (token.isCancelled) ImportState.CANCELLED else ImportState.FAILED,
                    message = error.message ?: "导入失败",
                    items = listOf(BatchImportItem(
                        request.uri!!, name.ifBlank { "所选文件" },
                        BatchImportStatus.FAILED, reason = error.message
                    ))
                )
            }
        }
    }

    /**
     * Runs either the selected-file import or the folder scanner, merges their checkpoints into
     * the task's starting items, reconciles, queues covers, writes a report copy and stores the
     * final state.
     */
    private fun batch(request: ImportOperation, token: RomScanCancellationToken, retryUris: Set<String>?) {
        val original = request.items
        var lastProgressAtMillis = 0L
        // At most one progress update per 250 ms, unless the phase changes.
        val showProgressLatest: (RomScanProgress) -> Unit = { progress ->
            val now = SystemClock.elapsedRealtime()
            if (now - lastProgressAtMillis <= 250L &&
                progress.phase == operation?.progress?.phase
            ) {
                Unit
            } else {
                lastProgressAtMillis = now
                // Phase changes go through update and are saved; same-phase ticks use
                // showProgress. Example: ticks 100 ms apart in one phase show every third, while a
                // phase change always shows.
                if (progress.phase != operation?.progress?.phase) {
                    update { copy(progress = progress) }
                } else {
                    showProgress(progress)
                }
            }
        }
        val result = if (request.uri == null) scanSelectedFiles(
            request.items, token, retryUris,
            showProgressLatest,
            { latest, enumerated -> update { copy(items = batchMerge(request, original, latest), enumerated = enumerated) } },
            request.nameChoice
        ) else scanner.scan(
            Uri.parse(request.uri), token, showProgressLatest, retryUris,
            { latest, enumerated -> update { copy(items = batchMerge(request, original, latest), enumerated = enumerated) } },
            request.nameChoice
        )
        // The final merge starts again from the original items, not from intermediate checkpoints,
        // so earlier results are kept consistently.
        val items = batchMerge(request, original, result.items)
        val reconcileError =
            if (result.indexCommitted) runCatching {
                update {
                    copy(
                        progress = RomScanProgress(RomScanPhase.RECONCILING)
                    )
                }
                ManagedRomReconciler(app, library, database).reconcile()
                library.flushImportCheckpoint()
            }.exceptionOrNull() else null
        // Covers are queued for items that ended in any status other than pending, failed or
        // excluded and have a game id.
        val coverMessage = runCatching {
            CoverFlowStore(app).enqueue(
                items.filter { it.status !in setOf(
                    BatchImportStatus.PENDING, BatchImportStatus.FAILED,
                    BatchImportStatus.EXCLUDED
                ) }.mapNotNull(BatchImportItem::gameId))
        }.exceptionOrNull()?.let { "封面任务未登记，可在详情重试" }
        val state = when {
            result.cancelled -> ImportState.CANCELLED
            // FAILED only when there is an issue, nothing was committed and nothing processed; an
            // issue after partial progress still ends SUCCEEDED with the issue as message.
            result.issue != null && !result.indexCommitted && result.processed == 0 -> ImportState.FAILED
            else -> ImportState.SUCCEEDED
        }
        val message = listOfNotNull(
            result.issue,
            reconcileError?.let { "游戏库对账未完成：${it.message}" }
        ).joinToString("\n").ifBlank { null }
        // operation?.warning is the warning given when the task started, so it is carried into the
        // result.
        val warning = listOfNotNull(operation?.warning, result.sourceNotice, coverMessage)
            .distinct()
            .joinToString("\n")
            .ifBlank { null }
        // The report is built from the final state before it is stored; a false return or
        // exception becomes a warning and does not stop the task from finishing.
        val reportError = runCatching {
            check(BatchImportReportStore(app).save(
                requireNotNull(operation).copy(
                    state = state, items = items, message = message,
                    warning = warning
                ).report()
            ))
        }.exceptionOrNull()?.let { "报告副本保存失败；任务检查点保留" }
        // This last update usually makes the task terminal and unacknowledged, which hands it to
        // the feedback session.
        update {
            copy(
                state = state, items = items, message = message,
                warning = listOfNotNull(warning, reportError)
                    .joinToString("\n").ifBlank { null }
            )
        }
    }

    /**
     * For a folder, an old item is replaced only while it was pending or failed, and new URIs are
     * appended. Example: before A IMPORTED, B FAILED; observed A FAILED, B IMPORTED, C PENDING;
     * result A IMPORTED, B IMPORTED, C PENDING.
     */
    private fun batchMerge(
        request: ImportOperation, before: List<BatchImportItem>,
        observed: List<BatchImportItem>
    ) = if (request.uri == null) {
        SelectedRomImportPolicy.mergeCheckpoint(before, observed)
    } else {
        val observedByUri = observed.associateBy(BatchImportItem::uri)
        before.map { old ->
            observedByUri[old.uri].takeIf {
                old.status in setOf(BatchImportStatus.PENDING, BatchImportStatus.FAILED)
            } ?: old
        } + observed.filterNot { found -> before.any { it.uri == found.uri } }
    }

    /**
     * Imports the chosen files one by one, checking cancellation only between them; after each,
     * the library checkpoint is flushed and the merged list saved, so an interruption can only
     * lose the file in progress.
     */
    private fun scanSelectedFiles(
        existingItems: List<BatchImportItem>,
        token: RomScanCancellationToken,
        retryUris: Set<String>?,
        onProgress: (RomScanProgress) -> Unit,
        onCheckpoint: (List<BatchImportItem>, Boolean) -> Unit,
        nameChoice: ImportNameChoice?
    ): RomFolderScanner.ScanResult {
        // The policy decides which existing items to import, limited by retryUris when given.
        val targets = SelectedRomImportPolicy.itemsToImport(existingItems, retryUris)
        var latest = existingItems
        var scanned = 0
        var imported = 0
        var duplicates = 0
        var sourceKept = 0
        var excluded = 0
        val failures = mutableListOf<String>()
        val sourceNotices = linkedSetOf<String>()
        // Total and expected counts are both targets.size; failures counts URIs that failed, not
        // excluded ones.
        fun emit(phase: RomScanPhase) = onProgress(RomScanProgress(
            phase, targets.size, scanned, targets.size,
            imported, duplicates, failures.size
        ))
        emit(RomScanPhase.IMPORTING)
        for (target in targets) {
            // Breaking leaves the remaining targets as they already were in latest.
            if (token.isCancelled) break
            var latestName = target.name
            runCatching {
                importer.import(
                    Uri.parse(target.uri),
                    "",
                    null,
                    true,
                    nameChoice
                ) { name ->
                    latestName = name
                    // A rename during import is merged and saved right away, so a crash keeps the
                    // new name.
                    latest = SelectedRomImportPolicy.mergeCheckpoint(
                        latest, listOf(target.copy(name = name))
                    )
                    onCheckpoint(latest, true)
                }
            }.fold({ result ->
                if (result.duplicate) duplicates++ else imported++
                if (!result.sourceRemoved) sourceKept++
                result.sourceNotice?.let(sourceNotices::add)
                BatchImportItem(
                    target.uri, result.sourceName,
                    BatchImportStatus.valueOf(result.outcome.name), result.game.id
                )
            }, { error ->
                val status = if (error is RomExcludedException) {
                    excluded++
                    BatchImportStatus.EXCLUDED
                } else {
                    failures.add(target.uri)
                    BatchImportStatus.FAILED
                }
                BatchImportItem(
                    target.uri, latestName, status, reason = error.message
                )
            }).let { latest = SelectedRomImportPolicy.mergeCheckpoint(latest, listOf(it)) }
            // Counts every attempted file, whether it succeeded, was excluded or failed.
            scanned++
            library.flushImportCheckpoint()
            onCheckpoint(latest, true)
            emit(RomScanPhase.IMPORTING)
        }
        // A cancel that arrives after the last file does not count, e.g. 3 targets all scanned
        // gives cancelled false.
        val cancelled = token.isCancelled && scanned < targets.size
        library.flushImportCheckpoint()
        onCheckpoint(latest, true)
        emit(if (cancelled) RomScanPhase.CANCELLED else RomScanPhase.COMPLETED)
        // Source notices are deduplicated by the linked set, joined by the platform line
        // separator, and become null when none were reported.
        return RomFolderScanner.ScanResult(
            targets.size, scanned, imported, duplicates, sourceKept, excluded, 0,
            failures, cancelled, true, latest,
            sourceNotice = sourceNotices.joinToString(System.lineSeparator()).ifBlank { null }
        )
    }

    companion object {
        @Volatile private var instance: ImportOperationCoordinator? = null

        /**
         * Double-checked locking on the volatile field creates one instance per process; later
         * callers' contexts are ignored.
         */
        fun get(context: Context): ImportOperationCoordinator =
            instance ?: synchronized(this) {
                instance ?: ImportOperationCoordinator(context).also { instance = it }
            }
    }
}
