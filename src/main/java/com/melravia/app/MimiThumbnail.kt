/*
 * Shows a usable bitmap when there is one, and otherwise a face drawable. A matching drawable is
 * kept rather than replaced, which preserves its animated flag and start time.
 */
package com.melravia.app

import android.graphics.Bitmap
import android.widget.ImageView
import com.melravia.app.ui.UiPalette

/** Keeps the current face drawable when its key and colors are unchanged. */
object MimiThumbnail {
    fun bind(view: ImageView, bitmap: Bitmap?, key: String, palette: UiPalette) {
        // Tint is cleared first, so neither the bitmap nor the drawable is tinted.
        view.imageTintList = null
        if (bitmap != null && !bitmap.isRecycled) {
            view.setImageBitmap(bitmap)
            return
        }
        val current = view.drawable as? MimiThumbnailDrawable
        if (current != null && current.key == key && current.ink == palette.text &&
            current.surface == palette.surface) return
        view.setImageDrawable(MimiThumbnailDrawable(key, palette.text, palette.surface))
    }
}
