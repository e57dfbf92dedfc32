/*
 * Overlay layer that shows the shared AppFeedback session through a PocketFeedbackView. It counts
 * import events, shows or hides itself, and shows queued toasts one at a time. resume() subscribes
 * to the session and adds a pre-draw hook. pause() removes both and hides the layer. dispose()
 * pauses but leaves the session's foreground flag as it is. All work goes through sync(), which
 * runs before each frame, after each session change and on focus changes while active.
 */
package com.melravia.app

import android.app.Activity
import android.content.res.Configuration
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.melravia.app.ui.FeedbackTone
import com.melravia.app.ui.PocketFeedbackView
import com.melravia.app.ui.PocketUiControls
import com.melravia.app.ui.UiPalette

class FeedbackHost(
    private val activity: Activity,
    private val canShow: () -> Boolean,
    private val open: (String) -> Unit
) : FrameLayout(activity) {
    private val session = AppFeedback.session
    private val settingsStore = AppSettingsStore(activity)
    private val settings = settingsStore.load()
    /**
     * && binds tighter than ||, so SYSTEM follows night mode only when the masked uiMode equals
     * NIGHT_YES. The theme is read once, so changing it needs a new host.
     */
    private val dark = settings.uiTheme == UiTheme.DARK || settings.uiTheme == UiTheme.SYSTEM && resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    /**
     * Re-read on every access so that sync() picks up a changed language.
     */
    private val language: UiLanguage get() = settingsStore.uiLanguage()
    private val c = PocketUiControls(activity, if (dark) UiPalette.dark else UiPalette.light)
    private var active = false
    private var unsubscribe: (() -> Unit)? = null
    /**
     * -1 and the nulls below never match real values, so the first sync() always calls update.
     */
    private var shownCount = -1
    private var shownAllowed: Boolean? = null
    private var shownLanguage: UiLanguage? = null
    val feedback = PocketFeedbackView(c, nativeToast = true) { open("import") }
    /**
     * Returning true lets the frame draw after sync() has run.
     */
    private val preDraw = ViewTreeObserver.OnPreDrawListener { sync(); true }
    init {
        isClickable = false
        isFocusable = false
        addView(feedback, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // This cast assumes pending sits in this FrameLayout. The pending badge is pinned to the
        // bottom end.
        feedback.pending.layoutParams = (feedback.pending.layoutParams as LayoutParams).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = c.dp(92)
            marginEnd = c.dp(24)
        }
        feedback.setToastTop(c.dp(16))
    }

    fun resume() {
        active = true
        session.setForeground(true)
        feedback.foreground = true
        // Drops any earlier subscription so that repeated resume() calls keep only one observer.
        unsubscribe?.invoke()
        unsubscribe = session.observe {
            // The sync is posted to the view's queue and does not run inside the observer
            // callback.
            post {
                sync()
                invalidate()
            }
        }
        // Removing first keeps the listener from being registered twice.
        viewTreeObserver.removeOnPreDrawListener(preDraw)
        viewTreeObserver.addOnPreDrawListener(preDraw)
        sync()
        invalidate()
    }

    fun pause(discard: Boolean = true) {
        active = false
        visibility = INVISIBLE
        feedback.backgrounded()
        // dispose() passes false, so the session stays marked as foreground.
        if (discard) session.setForeground(false)
        unsubscribe?.invoke()
        unsubscribe = null
        viewTreeObserver.removeOnPreDrawListener(preDraw)
    }

    fun dispose() = pause(discard = false)

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (active) {
            sync()
            invalidate()
        }
    }

    private fun sync() {
        // The layer shows only while resumed, allowed by the caller and focused.
        val show = active && canShow() && activity.hasWindowFocus()
        visibility = if (show) VISIBLE else INVISIBLE
        val events = session.all().filter { it.business == "import" }
        // The view is refreshed only when something changed. Example: with 2 events, the same
        // visibility and the same language, the update is skipped.
        if (events.size != shownCount || shownAllowed != show || language != shownLanguage) {
            shownCount = events.size
            shownAllowed = show
            shownLanguage = language
            feedback.update(events.size, !show, language)
        }
        if (show) {
            feedback.foreground = true
            // A new toast is pulled only when none is on screen.
            if (!feedback.toastVisible) session.nextToast()?.let { queued ->
                val text = when {
                    queued.text.contains("未能添加") -> UiStrings.get(activity, R.string.ui_some_files_were_not_added_check_pending_issues)
                    queued.text.contains("已停止") -> UiStrings.get(activity, R.string.ui_import_stopped_added_games_are_kept)
                    queued.text.contains("存档") -> UiStrings.get(activity, R.string.ui_game_added_check_pending_saves)
                    queued.text.contains("导入遇到") -> UiStrings.get(activity, R.string.ui_import_needs_attention_open_pending_issues)
                    else -> ImportUiText.text(queued.text, language)
                }
                val tone = when (queued.kind) {
                    FeedbackKind.ERROR -> FeedbackTone.ERROR
                    FeedbackKind.WARNING -> FeedbackTone.WARNING
                    FeedbackKind.SUCCESS -> FeedbackTone.SUCCESS
                    FeedbackKind.INFO -> FeedbackTone.INFO
                }
                // The wall-clock age is clamped at 0 and moved onto the uptime base. Example: an
                // event created 1500 ms ago at uptime 10000 starts at 8500.
                val elapsed = (System.currentTimeMillis() - queued.createdMs).coerceAtLeast(0)
                val now = SystemClock.uptimeMillis()
                feedback.showEvent(queued.id, text, now - elapsed, tone)
            }
        }
    }
}
