/*
 * Wraps the activity's requestBatchCancellation as a no-argument function object.
 */
package com.melravia.app

internal class RequestBatchCancellationReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.requestBatchCancellation()
    }
}
