/*
 * Wraps the activity's recoverImportIssue as a one-argument function that passes the FeedbackEvent
 * unchanged.
 */
package com.melravia.app

internal class ImportIssuesRecoverReference(
    private val activity: LibraryDemoActivity,
) : Function1<FeedbackEvent, Unit> {
    override fun invoke(event: FeedbackEvent) {
        activity.recoverImportIssue(event)
    }
}
