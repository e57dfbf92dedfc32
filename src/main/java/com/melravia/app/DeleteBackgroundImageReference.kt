/*
 * Wraps the activity's deleteBackgroundImage as a function that passes along its Boolean result
 * callback.
 */
package com.melravia.app

internal class DeleteBackgroundImageReference(
    private val activity: LibraryDemoActivity,
) : Function1<(Boolean) -> Unit, Unit> {
    override fun invoke(done: (Boolean) -> Unit) {
        activity.deleteBackgroundImage(done)
    }
}
