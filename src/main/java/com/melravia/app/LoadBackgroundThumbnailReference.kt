/*
 * Wraps the activity's loadBackgroundThumbnail as a four-argument function object.
 */
package com.melravia.app

import android.graphics.Bitmap

internal class LoadBackgroundThumbnailReference(
    private val activity: LibraryDemoActivity,
) : Function4<String, Int, Int, (android.graphics.Bitmap?) -> Unit, Unit> {
    override fun invoke(
        p1: String,
        p2: Int,
        p3: Int,
        p4: (Bitmap?) -> Unit,
    ) {
        // Arguments go through in the same order, including the callback that receives a Bitmap or
        // null.
        activity.loadBackgroundThumbnail(p1, p2, p3, p4)
    }
}
