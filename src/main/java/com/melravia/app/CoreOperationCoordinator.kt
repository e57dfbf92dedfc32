/*
 * Keeps at most one owner per core ID in a map guarded by the instance monitor. Each lease hands
 * its owner back through release when it is closed.
 */
package com.melravia.app

import java.util.UUID

/** 单进程同核独占协调器。核与核之间互不阻塞。 */
public class CoreOperationCoordinator {
    private val activeByCore = mutableMapOf<String, CoreOperationOwner>()

    @Synchronized
    public fun acquire(
        coreId: String,
        kind: CoreOperationKind,
        operationId: String = UUID.randomUUID().toString(),
    ): CoreOperationAcquireResult {
        activeByCore[coreId]?.let { return CoreOperationAcquireResult.Busy(it) }
        val owner = CoreOperationOwner(operationId, coreId, kind)
        activeByCore[coreId] = owner
        return CoreOperationAcquireResult.Acquired(CoreOperationLease(owner, this))
    }

    @Synchronized
    internal fun release(owner: CoreOperationOwner): Boolean =
        if (activeByCore[owner.coreId] == owner) {
            activeByCore.remove(owner.coreId); true
        } else false

    @Synchronized
    public fun active(coreId: String): CoreOperationOwner? = activeByCore[coreId]
}
