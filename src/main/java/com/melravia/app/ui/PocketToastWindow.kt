/*
 * Shows a PocketToastContent in a non-focusable PopupWindow near the top centre of the activity
 * window currently on top. show() records this instance as the activity's toast in a shared weak
 * map and calls the previous toast's replaced callback. It then lays out the popup and starts a
 * 100ms pulse on the anchor, which repeats the layout until the anchor detaches or stops being
 * visible; at that point replaced fires. registerRoot lets extra windows be preferred as the host.
 * dismiss clears the map entry, stops the pulse and hides the popup.
 */
package com.melravia.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inspector.WindowInspector
import android.widget.PopupWindow
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class PocketToastWindow(
    private val ui: PocketUiControls,
    private val content: PocketToastContent,
    private val replaced: () -> Unit
) {
    /**
     * The false argument makes the popup non-focusable. Before API 29 it is neither clipped nor
     * attached in decor; from API 29 it is laid out in screen coordinates. A transparent
     * background and animationStyle 0 leave all drawing to the content.
     */
    val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
        isOutsideTouchable = false
        isClippingEnabled = true
        windowLayoutType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        if (Build.VERSION.SDK_INT >= 29) {
            setIsLaidOutInScreen(true)
        } else {
            isClippingEnabled = false
            setAttachedInDecor(false)
        }
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        elevation = ui.dp(4).toFloat()
        animationStyle = 0
    }
    /**
     * anchor is the view whose handler runs the pulse, and it is null while idle. attachedRoot is
     * the window root the popup was last shown over.
     */
    private var anchor: View? = null
    private var attachedRoot: View? = null

    // Keeps the toast positioned while its anchor stays visible; reports replacement once it is gone.
    private val pulse = object : Runnable {
        override fun run() {
            // With no anchor the pulse ends without rescheduling itself.
            val view = anchor ?: return
            if (!view.isAttachedToWindow || view.windowVisibility != View.VISIBLE) {
                replaced()
                return
            }
            layout(view)
            view.postDelayed(this, 100L)
        }
    }

    fun show(view: View) {
        // Anchors that are detached or hidden, and contexts with no Activity, are ignored.
        if (!view.isAttachedToWindow || view.windowVisibility != View.VISIBLE) return
        val owner = activity(view.context) ?: return
        // The activity's previous toast is told it was replaced, unless it is this same instance
        // being shown again.
        owners[owner]?.takeIf { it != this }?.replaced()
        owners[owner] = this
        // Clears any pulse still posted on the old anchor, so only one loop runs.
        anchor?.removeCallbacks(pulse)
        anchor = view
        layout(view)
        view.postDelayed(pulse, 100L)
    }

    private fun layout(view: View) {
        val owner = activity(view.context) ?: return
        val root = topRoot(owner, view.rootView)
        // Skips layout until the root is attached and has a width.
        if (!root.isAttachedToWindow || root.width <= 0) return
        val insets = root.rootWindowInsets
        val cutout = insets?.displayCutout
        // From API 30 the system bar and cutout insets are combined; earlier versions use only the
        // cutout safe insets. Each side takes the larger of the two, and top adds 16dp.
        val systemInsets = if (Build.VERSION.SDK_INT >= 30) {
            insets?.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
        } else {
            null
        }
        val left = maxOf(systemInsets?.left ?: 0, cutout?.safeInsetLeft ?: 0)
        val right = maxOf(systemInsets?.right ?: 0, cutout?.safeInsetRight ?: 0)
        val top = maxOf(systemInsets?.top ?: 0, cutout?.safeInsetTop ?: 0) + ui.dp(16)
        val displayWidth = root.resources.displayMetrics.widthPixels
        // The larger side inset is used on both sides to keep the toast centred, and 32dp is taken
        // off for margins. For example, at density 3 with 1080px width and side insets of 0 and
        // 120: 1080 − 240 − 96 = 744.
        val safeWidth = (
            displayWidth - maxOf(left, right) * 2 - ui.dp(32)
            ).coerceAtLeast(1)
        val width = FeedbackPresentationPolicy.width(
            safeWidth,
            ui.dp(680)
        )
        content.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The popup takes touches only while the action is visible.
        popup.setTouchable(content.action.visibility == View.VISIBLE)
        val location = IntArray(2)
        // Before API 29 the popup is placed relative to the root's window, so the root's screen
        // offset is subtracted. From API 29 the location stays zero.
        if (Build.VERSION.SDK_INT < 29) root.getLocationOnScreen(location)
        val x = (displayWidth - content.measuredWidth) / 2 - location[0]
        val y = top - location[1]
        // A different host root forces a dismiss, so the popup is shown again over the new root.
        if (root != attachedRoot && popup.isShowing) popup.dismiss()
        if (popup.isShowing) {
            popup.update(x, y, content.measuredWidth, content.measuredHeight)
        } else {
            popup.width = content.measuredWidth
            popup.height = content.measuredHeight
            popup.showAtLocation(root, Gravity.TOP or Gravity.LEFT, x, y)
        }
        attachedRoot = root
    }

    fun dismiss() {
        // Removes the map entry only if it still points here, so dismissing a replaced toast does
        // not evict the newer one.
        anchor?.let { activity(it.context) }?.let { owner ->
            if (owners[owner] === this) owners.remove(owner)
        }
        anchor?.removeCallbacks(pulse)
        anchor = null
        attachedRoot = null
        popup.dismiss()
    }

    companion object {
        /**
         * Both maps are keyed weakly by Activity, so entries do not keep activities alive.
         */
        private val owners = WeakHashMap<Activity, PocketToastWindow>()
        private val modalRoots = WeakHashMap<Activity, MutableList<WeakReference<View>>>()

        /**
         * Drops cleared references and any earlier entry for this root, then appends it, so the
         * newest registration is checked first.
         */
        fun registerRoot(root: View, context: Context) {
            val owner = activity(context) ?: return
            val roots = modalRoots.getOrPut(owner) { mutableListOf() }
            roots.removeAll { it.get() == null || it.get() === root }
            roots += WeakReference(root)
        }

        /**
         * Walks the ContextWrapper chain to the first Activity. It stops on a self-referencing
         * base and returns null when no Activity is found.
         */
        fun activity(context: Context): Activity? {
            var candidate: Context? = context
            while (candidate is ContextWrapper) {
                if (candidate is Activity) return candidate
                val next = candidate.baseContext
                if (next === candidate) break
                candidate = next
            }
            return candidate as? Activity
        }

        // Picks the topmost focused window root of the activity, preferring registered modal roots.
        private fun topRoot(owner: Activity, fallback: View): View {
            // Detached roots are pruned. Before API 29 there is no global window list, so the
            // fallback is used. Window roots count only if they belong to the activity and their
            // type is below FIRST_SUB_WINDOW, which skips sub-panels; a root without
            // WindowManager.LayoutParams counts as type 0.
            val roots = modalRoots[owner]
            roots?.removeAll { it.get()?.isAttachedToWindow != true }
            val registered = roots
                ?.asReversed()
                ?.firstNotNullOfOrNull { it.get()?.takeIf { root -> root.isShown && root.hasWindowFocus() } }
            if (registered != null) return registered
            if (Build.VERSION.SDK_INT < 29) return fallback
            return WindowInspector.getGlobalWindowViews()
                .asReversed()
                .firstOrNull { root ->
                    root.isAttachedToWindow &&
                        root.isShown &&
                        root.hasWindowFocus() &&
                        (
                            activity(root.context) === owner ||
                                root.applicationWindowToken == owner.window.decorView.applicationWindowToken
                            ) &&
                        ((root.layoutParams as? WindowManager.LayoutParams)?.type ?: 0) <
                        WindowManager.LayoutParams.FIRST_SUB_WINDOW
                } ?: fallback
        }
    }
}
