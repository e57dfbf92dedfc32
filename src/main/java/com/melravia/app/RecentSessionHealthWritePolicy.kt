/*
 * Allows a write only when three checks pass. The token's generation must match the current one,
 * and the token's start time must equal the snapshot's. The stored session start must also be
 * absent or not later than the snapshot's, so a stored 2000 refuses a snapshot from 1500.
 */
package com.melravia.app

/**
 * 异步上下文补录必须同时匹配“会话身份”和“调用方开始解析时的命名空间”。
 */
object RecentSessionHealthWritePolicy {
    fun canWrite(
        token: RecentSessionHealthWriteToken,
        snapshot: RecentSessionHealthSnapshot,
        currentGeneration: Long,
        currentSessionStartedAt: Long?,
    ): Boolean =
        token.generation == currentGeneration &&
            token.sessionStartedAt == snapshot.sessionStartedAt &&
            (currentSessionStartedAt == null || currentSessionStartedAt <= snapshot.sessionStartedAt)
}
