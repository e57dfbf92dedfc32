/*
 * The volatile flag lets close skip the lock once the lease is closed, and the check repeats under
 * the lock so release runs once.
 */
package com.melravia.app

import java.io.Closeable

/** 关闭时只归还本租约持有的占用；重复关闭无效。 */
public class CoreOperationLease(
    public val owner: CoreOperationOwner,
    private val coordinator: CoreOperationCoordinator,
) : Closeable {
    @Volatile private var closed = false

    override fun close() {
        if (closed) return
        synchronized(this) {
            if (closed) return
            closed = true
            coordinator.release(owner)
        }
    }
}
