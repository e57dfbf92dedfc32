/*
 * Wraps the activity's openLocalCoverBatch as a no-argument function for the import home.
 */
package com.melravia.app

internal class ImportHomeOpenLocalCoverBatchReference(
    private val activity: LibraryDemoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.openLocalCoverBatch()
    }
}
