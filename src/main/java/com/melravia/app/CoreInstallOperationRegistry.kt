/*
 * Holds at most one running core install as an immutable snapshot and pushes each change to
 * registered listeners. begin, update and finish are synchronized, and update and finish act only
 * for the current operation id, so an id from an earlier operation is ignored. snapshot and isBusy
 * read the volatile field without locking. cancel first asks the token, and only if that succeeds
 * moves progress to CANCELLING.
 */
package com.melravia.app

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object CoreInstallOperationRegistry {
    @Volatile
    private var current: CoreInstallOperationSnapshot? = null
    private val listeners = CopyOnWriteArrayList<(CoreInstallOperationSnapshot?) -> Unit>()

    @Synchronized
    fun begin(
        coreId: String,
        cancellation: CoreInstallCancellationToken,
        progress: CoreInstallProgress = CoreInstallProgress(CoreInstallPhase.CONNECTING),
        operationId: String = UUID.randomUUID().toString()
    ): CoreInstallOperationSnapshot? {
        // A null result means another install is already running.
        if (current != null) return null
        return CoreInstallOperationSnapshot(operationId, coreId, cancellation, progress)
            .also { current = it; publish(it) }
    }

    @Synchronized
    fun update(operationId: String, progress: CoreInstallProgress): Boolean =
        current?.takeIf { it.operationId == operationId }
            ?.copy(progress = progress)
            ?.also { current = it; publish(it) }
            ?.let { true } ?: false

    @Synchronized
    fun finish(operationId: String): Boolean {
        if (current?.operationId != operationId) return false
        current = null
        publish(null)
        return true
    }

    fun snapshot(): CoreInstallOperationSnapshot? = current
    fun isBusy(): Boolean = current != null

    fun cancel(): Boolean {
        val operation = current ?: return false
        // This is not synchronized: if the operation finishes before update runs, the id no longer
        // matches and update does nothing, but the call still returns true.
        if (!operation.cancellation.cancel()) return false
        update(operation.operationId, CoreInstallProgress(CoreInstallPhase.CANCELLING))
        return true
    }

    fun observe(listener: (CoreInstallOperationSnapshot?) -> Unit): () -> Unit {
        // Registering and the first callback share the lock with begin, update and finish, so a
        // listener sees the current value and then every later change in order.
        synchronized(this) {
            listeners += listener
            listener(current)
        }
        return { listeners -= listener }
    }

    private fun publish(snapshot: CoreInstallOperationSnapshot?) {
        // Listeners run on the caller's thread while the lock is held. A throwing listener is
        // ignored, so it cannot stop the others or undo the state change.
        listeners.forEach { runCatching { it(snapshot) } }
    }
}
