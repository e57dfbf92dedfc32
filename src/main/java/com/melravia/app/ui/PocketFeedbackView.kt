/*
 * Shows short feedback toasts and a button for pending issues, with the toast drawn either as a
 * child of this layout or, when nativeToast is set, in a PocketToastWindow popup. showEvent asks
 * FeedbackDelivery whether to show, sets the tone and text, fades the toast in and posts an expiry
 * runnable. The delay comes from FeedbackPresentationPolicy and, on API 29+, from the
 * accessibility-recommended timeout. A generation counter, bumped on every hide, lets expiry
 * runnables and fade-out callbacks from an earlier toast see that they are stale and do nothing.
 * The companion show functions reuse one tagged host view per root and replace it when the palette
 * colors differ.
 */
package com.melravia.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import com.melravia.app.AppSettingsStore
import com.melravia.app.R
import com.melravia.app.UiLanguage
import com.melravia.app.UiResourceText
import com.melravia.app.UiTheme

class PocketFeedbackView(
    private val c: PocketUiControls,
    private val nativeToast: Boolean = false,
    private val openIssues: () -> Unit,
) : FrameLayout(c.context) {
    private val delivery = FeedbackDelivery()
    private val badge = Badge(c)
    val pending = c.button("") { openIssues() }.apply { tag = "feedback.pending"; visibility = GONE }
    private val toast = PocketToastContent(c).apply { visibility = GONE }
    val message = toast.message.apply { tag = "feedback.toast" }
    var toastTone = FeedbackTone.INFO; private set
    /**
     * active is true while a task is open; it is passed to delivery and stops the native popup
     * from showing.
     */
    private var active = false; var foreground = true; var toastCount = 0; private set
    private var expiry: Runnable? = null
    /**
     * Incremented by every hide; showEvent captures it so callbacks left over from an earlier
     * toast can tell they are outdated.
     */
    private var generation = 0
    private var toastTop = c.dp(16)
    /**
     * Dismissing the popup routes through clearNotice, so the pending expiry is cancelled as well.
     */
    private val toastWindow by lazy {
        PocketToastWindow(c, toast) {
            clearNotice()
        }
    }
    private val popup: PopupWindow by lazy { toastWindow.popup }
    /**
     * Bumping generation first means a running fade-out end action no longer matches and will not
     * clear a newer toast.
     */
    private val hide = Runnable {
        generation += 1
        toast.animate().cancel()
        toast.visibility = GONE
        toast.alpha = 1f
        if (nativeToast) toastWindow.dismiss()
    }

    val toastVisible get() = toast.visibility == VISIBLE
    /**
     * Still works when nothing is showing: expiry is null and hide only resets the view state.
     */
    private fun clearNotice() {
        expiry?.let(::removeCallbacks)
        expiry = null
        hide.run()
    }
    init {
        isClickable = false; isFocusable = false
        // In native mode the toast is not added here because PocketToastWindow hosts it.
        if (nativeToast) Unit else addView(
            toast,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
            ).apply { topMargin = c.dp(16); leftMargin = c.dp(16); rightMargin = c.dp(16) },
        )
        addView(pending, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END).apply { marginEnd = c.dp(24) })
    }

    /**
     * count must not be negative. The button shows only when there are pending items and no task
     * is open, so count 3 shows it and count 0 hides it; opening a task also drops any toast.
     */
    fun update(count: Int, taskOpen: Boolean, language: UiLanguage = AppSettingsStore(context).uiLanguage()) {
        require(count >= 0); active = taskOpen
        // The label resource is formatted with an empty argument and trimmed, and badge then
        // appends the count.
        val countText = UiResourceText.get(R.string.ui_pending_value, language, "").trimEnd()
        pending.text = badge.countSuffix(countText, count)
        pending.contentDescription = UiResourceText.get(R.string.ui_import_value_unresolved_issues, language, count)
        pending.visibility = if (count > 0 && !taskOpen) VISIBLE else GONE
        if (taskOpen) clearNotice()
    }
    fun setToastTop(topPx: Int) { toastTop = topPx; if (nativeToast && toastVisible) layoutNativeToast() }
    /**
     * Uses at least 48dp, or otherwise two message lines plus 40dp, whichever is larger.
     */
    fun reservedToastHeight() = kotlin.math.max(c.dp(48), message.lineHeight * 2 + c.dp(40))

    fun showEvent(
        id: String,
        text: String,
        createdMs: Long = SystemClock.uptimeMillis(),
        tone: FeedbackTone = FeedbackTone.INFO,
    ): Boolean {
        // When delivery rejects the event, the current toast is left untouched and false is
        // returned.
        if (!delivery.shouldToast(id, createdMs, SystemClock.uptimeMillis(), active, foreground)) return false
        toastTone = tone
        toast.tone(tone)
        // Clearing before capturing gen bumps generation, so the new expiry cannot match any older
        // one.
        clearNotice()
        val gen = generation
        // The visible text is compacted while the content description keeps the full text for
        // screen readers.
        message.text = FeedbackPresentationPolicy.compact(text)
        message.contentDescription = text
        toast.visibility = VISIBLE
        toastCount += 1
        // With animators disabled, the toast appears at full alpha and later hides without a fade.
        val reduced = !ValueAnimator.areAnimatorsEnabled()
        toast.alpha = if (reduced) 1f else 0f
        if (nativeToast) layoutNativeToast()
        if (!reduced) toast.animate().alpha(1f).setDuration(160).start()
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // On API 29+ the duration from the policy is passed to getRecommendedTimeoutMillis, which
        // can lengthen it to match the user's accessibility timeout.
        val timeout = FeedbackPresentationPolicy.duration(text).toInt()
            .let { if (Build.VERSION.SDK_INT >= 29) manager.getRecommendedTimeoutMillis(it, AccessibilityManager.FLAG_CONTENT_ICONS or AccessibilityManager.FLAG_CONTENT_TEXT) else it }
        expiry = Runnable { if (gen != generation) return@Runnable
            if (reduced) clearNotice() else toast.animate().alpha(0f).setDuration(120).withEndAction { if (gen == generation) clearNotice() }.start()
        }
        postDelayed(expiry!!, timeout.toLong())
        return true
    }
    private fun layoutNativeToast() {
        // Does nothing until the view is attached, has a width, shows a toast, has no task open
        // and is in the foreground; setToastTop and onSizeChanged call it again later.
        if (!isAttachedToWindow || width <= 0 || !toastVisible || active || !foreground) return
        // creates the popup before the toast window is shown
        popup
        toastWindow.show(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!nativeToast) {
            // Takes 16dp of margin off each side and passes a 680dp cap to the policy, then leaves
            // 68dp for the rest of the toast, with a floor of 1.
            val available = FeedbackPresentationPolicy.width(MeasureSpec.getSize(widthMeasureSpec) - c.dp(32), c.dp(680))
            message.maxWidth = (available - c.dp(68)).coerceAtLeast(1)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        if (nativeToast && width != oldWidth) layoutNativeToast()
    }
    fun backgrounded() { foreground = false; clearNotice() }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Losing window visibility clears the toast; regaining it only restores foreground.
        if (visibility != VISIBLE) backgrounded() else foreground = true
    }

    override fun onDetachedFromWindow() { clearNotice(); super.onDetachedFromWindow() }

    companion object {
        fun show(context: Context, text: String, tone: FeedbackTone = FeedbackTone.INFO) {
            val activity = PocketToastWindow.activity(context) ?: return
            // Shows nothing for a finishing or destroyed activity or for a decor view that is
            // detached or not visible.
            if (activity.isFinishing || activity.isDestroyed || !activity.window.decorView.isAttachedToWindow || activity.window.decorView.windowVisibility != View.VISIBLE) return
            val prefs = AppSettingsStore(activity)
            val saved = prefs.load()
            // Dark applies for the DARK theme, or for SYSTEM when the configuration is in night
            // mode.
            val dark = saved.uiTheme == UiTheme.DARK || (saved.uiTheme == UiTheme.SYSTEM && activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            show(activity.window.decorView, PocketUiControls(activity, UiPalette.forGlass(dark)), text, tone)
        }
        fun show(anchor: View, controls: PocketUiControls, text: String, tone: FeedbackTone = FeedbackTone.INFO) {
            val root = anchor.rootView as? ViewGroup ?: return
            var host = root.findViewWithTag<PocketFeedbackView>("feedback.window.host")
            // A host built with other colors is backgrounded and removed, so the new palette
            // applies.
            if (host != null && host.c.colors != controls.colors) { host.backgrounded(); root.removeView(host); host = null }
            if (host == null) host = PocketFeedbackView(controls, nativeToast = true) {}.apply { tag = "feedback.window.host"; root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
            host.foreground = true
            // Each call builds a new id from uptime and nanoTime.
            host.showEvent("window-${SystemClock.uptimeMillis()}-${System.nanoTime()}", text, tone = tone)
        }
    }
}
