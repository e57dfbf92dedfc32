/*
 * Acquire outcome: a closeable lease, or the owner already holding that core.
 */
package com.melravia.app

public sealed interface CoreOperationAcquireResult {
    public data class Acquired(val lease: CoreOperationLease) : CoreOperationAcquireResult
    public data class Busy(val active: CoreOperationOwner) : CoreOperationAcquireResult
}
