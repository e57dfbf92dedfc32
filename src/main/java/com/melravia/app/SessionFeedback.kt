/*
 * Holds import and game-name feedback events, a small toast queue and change listeners, all behind
 * this object's monitor. An import is registered with begin, may name an event to drop on success
 * with replaceOnSuccess, and is turned into events by complete once it is terminal; complete
 * accepts each operation at most once. Methods that rewrite events call changed, which runs every
 * observer while the lock is still held. The injected clock stamps toasts, and nextToast uses it
 * to skip stale ones.
 */
package com.melravia.app

import android.content.Context
import java.net.URI
import java.util.ArrayDeque
import java.util.UUID

/**
 * Thread-safe feedback state.
 *
 * Key convention:
 * - `import-source:<identity>`: operation-level summary without a single file.
 * - `import-file:<identity>`: one failed or unresolved selected file.
 *
 * File identities keep only the authority and document id of `content://.../document/...`
 * URIs, so importing the same document again replaces its old failure.
 */
class SessionFeedback(private val clock: () -> Long = { System.currentTimeMillis() }) {
    // Insertion-ordered, so all() lists events oldest first; writing an existing key replaces the
    // value but keeps its original position.
    private val events = linkedMapOf<String, FeedbackEvent>()
    // Operation ids from begin; complete ignores any operation missing here.
    private val started = linkedSetOf<String>()
    // Ids already handled by complete, so a second call for the same task does nothing.
    private val delivered = linkedSetOf<String>()
    // Operation id to one event key, removed only when that operation has at least one successful
    // item.
    private val replacements = linkedMapOf<String, String>()
    private val toasts = ArrayDeque<FeedbackToast>()
    private val listeners = linkedMapOf<Any, () -> Unit>()
    // While false, new toasts are dropped and nextToast returns null.
    private var foreground = true

    // Every game-name event is dropped before rebuilding, so games that lost their suggestion or
    // gained a title override lose their event.
    @Synchronized fun refreshNameSuggestions(context: Context, games: List<GameEntry>) {
        events.entries.removeAll { it.key.startsWith("game-name:") }
        // This filter is what makes the non-null assertion below hold.
        for (entry in games.filter { it.nameSuggestion != null && it.titleOverride == null }) {
            val key = "game-name:${entry.id}"
            events[key] = FeedbackEvent(
                key = key,
                business = IMPORT_BUSINESS,
                label = UiStrings.get(context, R.string.name_issue),
                title = entry.displayTitle,
                detail = UiStrings.get(context, R.string.name_issue_help, entry.nameSuggestion!!),
                kind = FeedbackKind.WARNING,
                targetId = entry.id,
                recovery = FeedbackRecovery.ADOPT_NAME,
                suggestedName = entry.nameSuggestion,
            )
        }
        changed()
    }

    // Locks the same monitor as the @Synchronized methods, so it is ordered with complete.
    fun begin(operationId: String) { synchronized(this) { started.add(operationId) } }

    // A later call for the same operation overwrites the earlier key.
    @Synchronized fun replaceOnSuccess(operationId: String, eventKey: String) {
        replacements[operationId] = eventKey
    }

    // Returns a copy, so callers can iterate it without holding the lock.
    @Synchronized fun all(): List<FeedbackEvent> = events.values.toList()
    @Synchronized fun put(event: FeedbackEvent) { events[event.key] = event; changed() }
    @Synchronized fun ignore(key: String) { events.remove(key); changed() }
    @Synchronized fun ignoreBusiness(business: String) {
        events.entries.removeIf { it.value.business == business }
        changed()
    }
    // Remembered toast ids are reset, so an id shown before can show again; listeners and the
    // foreground flag stay.
    @Synchronized fun clear() { events.clear(); started.clear(); delivered.clear(); replacements.clear(); toasts.clear(); toastIds.clear(); changed() }

    private val toastIds = LinkedHashSet<String>()

    @Synchronized fun toast(kind: FeedbackKind, text: String, id: String = UUID.randomUUID().toString()) {
        // Each id is shown at most once; only the most recent 256 ids are remembered.
        if (!toastIds.add(id)) return
        // The set keeps insertion order, so the 257th new id evicts the oldest one.
        if (toastIds.size > 256) toastIds.remove(toastIds.first())
        // The id is recorded even in the background, so the same id stays suppressed after
        // returning to the foreground.
        if (!foreground) return
        val next = FeedbackToast(kind, text, id, clock())
        val tail = toasts.peekLast()
        // A toast matching the last queued one in kind and text is not queued, but its id is still
        // used up.
        if (tail == null || tail.kind != kind || tail.text != text) toasts.addLast(next)
        while (toasts.size > 8) toasts.removeFirst()
        changed()
    }

    // Pops until it finds a toast created 0 to 10,000 ms ago. For example, a toast created at
    // 1,000 and read at 12,500 is 11,500 ms old and is discarded; one with a future timestamp
    // gives a negative age and is discarded too.
    @Synchronized fun nextToast(): FeedbackToast? {
        while (toasts.isNotEmpty()) {
            val next = toasts.removeFirst()
            if (foreground && clock() - next.createdMs in 0..10_000) return next
        }
        return null
    }

    @Synchronized fun discardToasts() { toasts.clear() }
    // Does not notify listeners.
    @Synchronized fun setForeground(value: Boolean) {
        foreground = value
        if (!value) discardToasts()
    }

    @Synchronized fun observe(listener: () -> Unit): () -> Unit {
        val token = Any()
        listeners[token] = listener
        // Calling the returned function again is harmless, because the token is already gone.
        return { synchronized(this) { listeners.remove(token) } }
    }

    private fun changed() {
        // Iterates a copy, so a listener that unsubscribes from inside its callback does not
        // modify the map mid-loop.
        for (listener in listeners.values.toList()) listener()
    }

    @Synchronized fun complete(task: ImportOperation) {
        // delivered.add comes last, so a task rejected for not being terminal or not begun is not
        // marked as delivered.
        if (!task.terminal || task.id !in started || !delivered.add(task.id)) return

        // Keyed by the operation's source identity, so a later import from the same source
        // replaces this event.
        val sourceKey = "import-source:${identity(task.uri.orEmpty())}"
        val failed = task.items.filter { it.status == BatchImportStatus.FAILED }
        val succeeded = task.items.filter { it.status in successful }

        // Any older source event is dropped here and rebuilt below only if its conditions still
        // hold.
        events.remove(sourceKey)
        // Clear earlier failures of files that have now succeeded.
        for (item in succeeded) {
            events.remove(fileKey(item.uri))
        }

        // The replacement entry is kept when nothing succeeded.
        if (task.items.any { it.status in successful }) {
            replacements.remove(task.id)?.let(events::remove)
        }

        for (item in failed) {
            val key = fileKey(item.uri)
            // Each failed file replaces any older event with the same identity; treeUri is set
            // only for batch imports.
            events[key] = FeedbackEvent(
                key = key,
                business = IMPORT_BUSINESS,
                label = "导入",
                title = item.name.ifBlank { "所选文件" },
                detail = ImportExperiencePolicy.failureReason(item.reason),
                sourceUri = item.uri,
                treeUri = task.uri.takeIf { task.kind == ImportKind.BATCH },
                targetId = task.targetId,
                recovery = recovery(item.reason),
                nameChoice = task.nameChoice,
                titleKey = if (item.name.isBlank()) R.string.message_selected_file else null,
            )
        }

        // Lines containing the filtered keyword and blank lines are dropped; if nothing remains,
        // no source event is made.
        val sourceReason = task.message
            ?.lineSequence()
            ?.filterNot { it.contains("封面") || it.isBlank() }
            ?.joinToString("\n")
            .orEmpty()
        // For a non-batch import, per-file failures take the place of the source event.
        if (task.state != ImportState.CANCELLED && sourceReason.isNotBlank() &&
            (task.kind == ImportKind.BATCH || failed.isEmpty())
        ) {
            events[sourceKey] = FeedbackEvent(
                key = sourceKey,
                business = IMPORT_BUSINESS,
                label = "导入",
                title = "导入未能完成",
                detail = ImportExperiencePolicy.failureReason(sourceReason),
                sourceUri = task.uri,
                targetId = task.targetId,
                recovery = if (task.kind == ImportKind.BATCH && task.uri != null)
                    FeedbackRecovery.CHOOSE_FOLDER else FeedbackRecovery.CHOOSE_FILE,
                titleKey = R.string.message_import_could_not_be_completed,
            )
        }
        // Set even for cancelled or failed tasks, and overwrites any source event made above.
        if (task.historicalIdentityUnavailable) {
            events[sourceKey] = FeedbackEvent(
                key = sourceKey,
                business = IMPORT_BUSINESS,
                label = "导入",
                title = "游戏已添加，请留意存档",
                detail = "旧记录缺少识别信息，未自动关联旧存档。原存档保留。",
                kind = FeedbackKind.WARNING,
                titleKey = R.string.message_game_added_check_saves,
            )
        }

        // Precedence is failure count, then source event, then cancellation. For example, 3 failed
        // items give one error toast quoting 3, and a clean success gives no toast.
        if (failed.isNotEmpty()) toast(FeedbackKind.ERROR, "${failed.size} 个文件未能添加，可在右侧查看")
        else if (events.containsKey(sourceKey)) toast(
            events.getValue(sourceKey).kind, if (task.historicalIdentityUnavailable)
                "游戏已添加，请在右侧查看存档提醒" else "导入遇到问题，可在右侧查看")
        else if (task.state == ImportState.CANCELLED) {
            toast(FeedbackKind.INFO, "导入已停止，已添加的游戏保留")
        }
        changed()
    }

    companion object {
        private const val IMPORT_BUSINESS = "import"
        private val successful = setOf(
            BatchImportStatus.ADDED, BatchImportStatus.EXISTING, BatchImportStatus.RESTORED,
            BatchImportStatus.MIGRATED,
        )
        fun fileKey(uri: String): String = "import-file:${identity(uri)}"

        /**
         * Reduces a content document URI to its authority and document id; other URIs are
         * normalized. Falls back to the raw value when it cannot be parsed.
         */
        fun identity(value: String): String {
            return runCatching {
                val parsed = URI(value)
                if (parsed.scheme == "content" && parsed.rawPath.contains("/document/")) {
                    "content://${parsed.rawAuthority}/document/${parsed.rawPath.substringAfterLast("/document/")}"
                } else parsed.normalize().toString()
            }.getOrDefault(value)
        }

        /**
         * A null or unmatched reason gives CHOOSE_FILE.
         */
        fun recovery(reason: String?): FeedbackRecovery {
            val text = reason.orEmpty()
            return when {
                // Document errors are checked before transient I/O errors.
                listOf("识别", "格式", "ZIP", "zip", "为空", "超过", "不是同一个", "授权", "权限", "来源", "重新选择", "不存在", "历史记录", "存档关联")
                    .any(text::contains) -> FeedbackRecovery.CHOOSE_FILE
                // Only reached when no word in the first list matches, so a reason with words from
                // both lists gives CHOOSE_FILE.
                listOf("读取", "空间", "写入", "暂时", "I/O", "EIO", "ENOSPC")
                    .any(text::contains) -> FeedbackRecovery.RETRY_FILE
                else -> FeedbackRecovery.CHOOSE_FILE
            }
        }
    }
}
