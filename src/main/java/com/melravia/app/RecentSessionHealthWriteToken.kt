/*
 * Write authorization value; init rejects a negative generation or start time with
 * IllegalArgumentException.
 */
package com.melravia.app

/** 写授权：记录获取时的命名空间代数与会话开始时间。 */
data class RecentSessionHealthWriteToken(
    val generation: Long,
    val sessionStartedAt: Long,
) {
    init {
        require(generation >= 0L && sessionStartedAt >= 0L)
    }
}
