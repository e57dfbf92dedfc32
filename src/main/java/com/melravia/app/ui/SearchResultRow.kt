/*
 * Lays out one row on a rounded surface: a square thumbnail, a column with the title and caption,
 * and a trailing chevron. bind sets the content and sizing in a single call from a key, two texts,
 * a bitmap and an optional keyboard spec. With a spec the row is compact, and without one it uses
 * full sizes. boundKey exposes the last key bound.
 */
package com.melravia.app.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.melravia.app.MimiThumbnail
import com.melravia.app.R
import com.melravia.app.UiLanguage
import kotlin.ranges.coerceIn

/**
 * A search-result row whose content changes only through an explicit data bind.
 */
class SearchResultRow(private val ui: PocketUiControls, private val language: UiLanguage) : LinearLayout(ui.context) {
    /**
     * Exposed as internal and through getImage; bind resizes it on every call.
     */
    internal val image = RoundedCoverView(ui.context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val names = ui.column(0)
    private val name = ui.text("", UiTextRole.LABEL).apply { includeFontPadding = false }
    private val caption = ui.text("", UiTextRole.CAPTION).apply { includeFontPadding = false }
    /**
     * Set by bind; a null key also disables the row.
     */
    var boundKey: Any? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = SettingsPresentation(ui).surface(radius = 16)
        addView(image, LayoutParams(ui.dp(48), ui.dp(48)))
        names.addView(name, LayoutParams(-1, -2))
        names.addView(caption, LayoutParams(-1, -2))
        addView(names, LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(12) })
        val chevron = ImageView(ui.context).apply {
            setImageResource(R.drawable.save_management_chevron)
            imageTintList = ColorStateList.valueOf(ui.colors.text)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(chevron, LayoutParams(ui.dp(24), ui.dp(24)).apply { marginStart = ui.dp(12) })
    }

    fun getImage(): RoundedCoverView = image

    fun bind(
        key: Any?,
        title: String,
        subtitle: String,
        bitmap: Bitmap?,
        keyboard: SearchKeyboardSpec?
    ) {
        boundKey = key
        isEnabled = key != null
        // In keyboard mode the thumbnail is row minus 16, clamped to 16..40: row 56 gives 40, row
        // 44 gives 28, and row 20 gives 16. Without a spec it is 48.
        val thumbnailSize = if (keyboard == null) 48 else ((keyboard.row - 16).coerceIn(16, 40))
        // The minimum height follows spec.row, or 72dp without a spec, and the vertical padding
        // drops from 8 to 4 in keyboard mode.
        minimumHeight = ui.dp(keyboard?.row ?: 72)
        setPadding(
            ui.dp(12),
            ui.dp(if (keyboard == null) 8 else 4),
            ui.dp(12),
            ui.dp(if (keyboard == null) 8 else 4)
        )
        image.layoutParams = image.layoutParams.apply {
            width = ui.dp(thumbnailSize)
            height = ui.dp(thumbnailSize)
        }
        // A null key passes an empty string as the thumbnail key.
        MimiThumbnail.bind(image, bitmap, key?.toString().orEmpty(), ui.colors)
        name.text = title
        // In keyboard mode the title is cut to one line ending in an ellipsis and the caption is
        // hidden.
        name.maxLines = if (keyboard == null) Int.MAX_VALUE else 1
        name.ellipsize = if (keyboard == null) null else TextUtils.TruncateAt.END
        caption.text = subtitle
        caption.visibility = if (subtitle.isBlank() || keyboard != null) View.GONE else View.VISIBLE
        // This reads the caption visibility set just above, so the spoken text matches what is
        // visible.
        contentDescription = if (caption.visibility == View.VISIBLE) {
            "$title\n$subtitle"
        } else {
            title
        }
    }
}
