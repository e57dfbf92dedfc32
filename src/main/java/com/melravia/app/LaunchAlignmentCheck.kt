/*
 * Captures two generations, a root and an activity, so that a later no-argument call runs
 * LibraryDemoRoot.prepareLaunchAlignmentActive with them.
 */
package com.melravia.app

import android.app.Activity

private class LaunchAlignmentCheck(
    private val generation: Int,
    private val root: LibraryDemoRoot,
    private val alignmentGeneration: Int,
    private val activity: Activity,
) : () -> Boolean {
    override fun invoke() =
        LibraryDemoRoot.prepareLaunchAlignmentActive(
            generation,
            root,
            alignmentGeneration,
            activity,
        )
}
