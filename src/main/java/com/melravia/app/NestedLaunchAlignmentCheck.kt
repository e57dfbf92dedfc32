/*
 * Binds two generations, a root and an activity, so a no-argument call returns
 * LibraryDemoRoot.prepareLaunchAlignmentActive for exactly those captured values.
 */
package com.melravia.app

import android.app.Activity

private class NestedLaunchAlignmentCheck(
    private val generation: Int,
    private val root: LibraryDemoRoot,
    private val alignmentGeneration: Int,
    private val activity: Activity,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LibraryDemoRoot.prepareLaunchAlignmentActive(
            generation,
            root,
            alignmentGeneration,
            activity,
        )
}
