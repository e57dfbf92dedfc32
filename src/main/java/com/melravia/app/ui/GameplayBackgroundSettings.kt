/*
 * Builds the settings section for the gameplay background image: a caption, a thumbnail when a
 * stored image exists, a choose or replace button, and a delete button when an image id is set.
 * Thumbnail decoding and removal run on one background thread, and their results are posted back
 * to the UI thread. A generation counter and the disposed flag let late results be dropped. Image
 * picking goes through a headless fragment that is found or added by tag, and its completion
 * callback re-renders the column. dispose must be called when the section goes away.
 */
package com.melravia.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.melravia.app.GameplayBackgroundStore
import com.melravia.app.R
import com.melravia.app.UiStrings
import java.util.concurrent.Executors

internal class GameplayBackgroundSettings(private val activity: Activity, private val controls: PocketUiControls) {
    private val store = GameplayBackgroundStore(activity)
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each render and dispose increments this, and each decode compares it with the value it
     * captured at the start. For example, two quick renders capture 1 and 2, so the first decode
     * returns, sees 1 != 2 and recycles its bitmap.
     */
    private var generation = 0
    private var disposed = false
    /**
     * Holds the bitmap currently shown in the preview. This class recycles it when a newer
     * thumbnail replaces it or on dispose.
     */
    private var thumbnail: Bitmap? = null

    fun render(column: LinearLayout) {
        if (disposed) return
        val renderGeneration = ++generation
        column.removeAllViews()
        controls.add(column, controls.text(UiStrings.get(activity, R.string.ui_for_the_controller_game_screen_saved_separately_from_the_cartridge_background), UiTextRole.CAPTION))
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val imageId = store.imageId
        if (imageId != null && store.images.exists(imageId)) {
            val preview = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = UiStrings.get(activity, R.string.ui_game_background_thumbnail)
                tag = "settings.gameBackground.thumbnail"
            }
            row.addView(preview, LinearLayout.LayoutParams(controls.dp(104), controls.dp(64)))
            worker.execute {
                // Decodes at the 104×64 dp size of the preview, and the result may be null.
                val bitmap = store.images.decode(imageId, controls.dp(104), controls.dp(64))
                activity.runOnUiThread {
                    // Results of an outdated render or after disposal are dropped.
                    if (disposed || renderGeneration != generation) {
                        bitmap?.recycle()
                    } else {
                        thumbnail?.recycle()
                        thumbnail = bitmap
                        preview.setImageBitmap(bitmap)
                    }
                }
            }
        }
        val choose = controls.iconButton(if (imageId == null) R.drawable.settings_upload else R.drawable.icon_image_replace_outline, UiStrings.get(activity, R.string.ui_choose_or_replace_game_background)) {
            val manager = activity.fragmentManager
            // Reusing the fragment found by tag stops repeated taps from adding a second picker.
            // executePendingTransactions attaches a new fragment before choose() is called on it.
            val picker = manager.findFragmentByTag(PICKER_TAG) as? GameplayBackgroundPickerFragment
                ?: GameplayBackgroundPickerFragment().also {
                    manager.beginTransaction().add(it, PICKER_TAG).commit()
                    manager.executePendingTransactions()
                }
            // The callback is assigned again on every tap, so it always re-renders the column from
            // the latest render.
            picker.completed = { if (!disposed && !activity.isFinishing) render(column) }
            picker.choose()
        }.apply {
            tag = "settings.gameBackground.choose"
        }
        row.addView(choose, LinearLayout.LayoutParams(controls.dp(48), controls.dp(48)).apply { marginStart = controls.dp(16) })
        if (imageId != null) {
            val delete = controls.iconButton(R.drawable.icon_trash_outline, UiStrings.get(activity, R.string.ui_delete_game_background)) {
                // Removal runs off the UI thread. Only a successful delete re-renders; a failure
                // shows a toast and leaves the current row in place.
                worker.execute {
                    val deleted = store.remove()
                    activity.runOnUiThread {
                        if (!disposed) {
                            if (deleted) render(column) else Toast.makeText(activity, UiStrings.get(activity, R.string.ui_could_not_delete_image), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }.apply {
                tag = "settings.gameBackground.delete"
            }
            row.addView(delete, LinearLayout.LayoutParams(controls.dp(48), controls.dp(48)).apply { marginStart = controls.dp(16) })
        }
        controls.add(column, row)
    }

    fun dispose() {
        disposed = true
        // The increment makes any decode still in flight see a stale generation as well as the
        // disposed flag.
        generation++
        worker.shutdown()
        thumbnail?.recycle()
        thumbnail = null
        (activity.fragmentManager.findFragmentByTag(PICKER_TAG) as? GameplayBackgroundPickerFragment)?.completed = null
    }

    companion object {
        private const val PICKER_TAG = "gameplay.background.picker"
        const val ICON_GLYPH = "\uE1BC"
    }
}
