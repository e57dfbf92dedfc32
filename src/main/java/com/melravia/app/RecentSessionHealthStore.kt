/*
 * Persists the latest session health snapshot, its owner process id and notice bookkeeping in a
 * private SharedPreferences file. Every public method runs under one lock shared by all instances
 * in the process. Writes need a token from acquireWriteToken. clear(), or any stored snapshot that
 * fails to decode, wipes the file and bumps a generation counter, so every token taken earlier is
 * then refused by the write policy. Reads decode the snapshot and assess it against the stored
 * owner process id.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

class RecentSessionHealthStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun read(now: Long = System.currentTimeMillis()): RecentSessionHealthSnapshot? = synchronized(LOCK) {
        val encoded = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        // The current time is passed to decode. A null result wipes the stored data and bumps the
        // generation before null is returned.
        val decoded = RecentSessionHealthCodec.decode(encoded, now)
        if (decoded == null) {
            invalidateLocked()
        }
        decoded
    }

    /**
     * 获取写令牌：记录当前命名空间代数与会话开始时间；
     * 之后的清理或更新的会话都会让持有旧令牌的写入失效。
     */
    fun acquireWriteToken(sessionStartedAt: Long): RecentSessionHealthWriteToken = synchronized(LOCK) {
        RecentSessionHealthWriteToken(generationLocked(), sessionStartedAt)
    }

    fun assessment(
        now: Long = System.currentTimeMillis(),
        currentProcessId: String = RuntimeProcessIdentity.id,
    ): RecentSessionHealthAssessment? {
        return readRecord(now, currentProcessId)?.assessment
    }

    fun readRecord(
        now: Long = System.currentTimeMillis(),
        currentProcessId: String = RuntimeProcessIdentity.id,
    ): RecentSessionHealthRecord? = synchronized(LOCK) {
        // read takes the same lock again. JVM monitors are reentrant, so this nesting, and the one
        // in pendingStartupNotice, cannot deadlock.
        val snapshot = read(now) ?: return null
        RecentSessionHealthRecord(
            snapshot,
            RecentSessionHealthPolicy.assess(
                snapshot,
                preferences.getString(KEY_OWNER_PROCESS, null),
                currentProcessId,
            ),
        )
    }

    /**
     * 仅对建议导出诊断且尚未标记为已提示的会话返回启动提示。
     */
    fun pendingStartupNotice(
        now: Long = System.currentTimeMillis(),
        currentProcessId: String = RuntimeProcessIdentity.id,
    ): Pair<RecentSessionHealthSnapshot, RecentSessionHealthAssessment>? = synchronized(LOCK) {
        val record = readRecord(now, currentProcessId) ?: return null
        val snapshot = record.snapshot
        val assessment = record.assessment
        // The -1 default means no notice has been marked yet. For example, a snapshot started at
        // 1000 with a stored mark of 1000 returns null, while a mark of -1 lets the notice
        // through.
        if (!assessment.diagnosticExportRecommended ||
            preferences.getLong(KEY_NOTIFIED_SESSION_STARTED_AT, -1L) == snapshot.sessionStartedAt
        ) {
            return null
        }
        snapshot to assessment
    }

    fun markStartupNoticeShown(sessionStartedAt: Long) = synchronized(LOCK) {
        // apply writes asynchronously, so a failed disk write is not reported here.
        preferences.edit().putLong(KEY_NOTIFIED_SESSION_STARTED_AT, sessionStartedAt).apply()
    }

    fun write(
        value: RecentSessionHealthSnapshot,
        token: RecentSessionHealthWriteToken,
        ownerProcessId: String = RuntimeProcessIdentity.id,
        durable: Boolean = false,
    ): Boolean = synchronized(LOCK) {
        require(ownerProcessId.isNotBlank())
        val previousStart =
            preferences.getLong(KEY_LAST_SESSION_STARTED_AT, -1L).takeIf { it >= 0L }
        if (!RecentSessionHealthWritePolicy.canWrite(
                token,
                value,
                generationLocked(),
                previousStart,
            )
        ) {
            // A refused token returns false without throwing. Only a failed durable commit throws.
            return@synchronized false
        }

        val editor = preferences.edit()
            .putString(KEY_SNAPSHOT, RecentSessionHealthCodec.encode(value))
            .putString(KEY_OWNER_PROCESS, ownerProcessId)
        // A different start time records the new session and drops the old notice mark, so the new
        // session can be shown its own notice.
        if (previousStart != value.sessionStartedAt) {
            // 同一启动会话的异步补录完成时，绝不能撤销已向用户展示过的提示。
            editor.putLong(KEY_LAST_SESSION_STARTED_AT, value.sessionStartedAt)
                .remove(KEY_NOTIFIED_SESSION_STARTED_AT)
        }
        if (durable) {
            // commit blocks until the write is persisted. apply returns at once.
            if (!editor.commit()) throw IllegalStateException("Recent session health commit failed")
        } else {
            editor.apply()
        }
        true
    }

    fun clear(): Unit = synchronized(LOCK) {
        invalidateLocked()
    }

    private fun generationLocked(): Long =
        preferences.getLong(KEY_GENERATION, 0L).coerceAtLeast(0L)

    /**
     * Editor.clear is applied before the other edits in the same commit. As a result, only the new
     * generation survives, and the snapshot, owner and notice keys are removed.
     */
    private fun invalidateLocked() {
        val generation = generationLocked()
        // This stops the counter from overflowing and wrapping to a value an old token could match
        // again.
        if (generation >= Long.MAX_VALUE) throw IllegalStateException("Recent session health generation exhausted")
        val committed = preferences.edit()
            .clear()
            .putLong(KEY_GENERATION, generation + 1L)
            .commit()
        if (!committed) throw IllegalStateException("Recent session health clear failed")
    }

    private companion object {
        const val PREFERENCES = "recent-session-health"
        const val KEY_SNAPSHOT = "snapshot-v1"
        const val KEY_GENERATION = "generation-v1"
        const val KEY_OWNER_PROCESS = "owner-process-v1"
        const val KEY_LAST_SESSION_STARTED_AT = "last-session-started-at"
        const val KEY_NOTIFIED_SESSION_STARTED_AT = "notified-session-started-at"
        /**
         * The lock lives in the companion, so separate store instances in one process still
         * serialize their access.
         */
        val LOCK = Any()
    }
}
