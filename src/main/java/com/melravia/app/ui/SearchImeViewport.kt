/*
 * Watches global layout passes on a root view to detect the soft keyboard. It reports a
 * SearchKeyboardSpec while the keyboard is open and null once it closes. Each pass finds the
 * screen y of the keyboard's top edge and asks the optional task layer for a spec. It calls
 * changed only when the result differs from the last one. dispose must be called to detach the
 * listener and return the layer's keepGeometryWithIme to its earlier value.
 */
package com.melravia.app.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets

internal class SearchImeViewport(
    private val activity: Activity,
    private val root: View,
    private val layer: PocketTaskLayer?,
    private val changed: (SearchKeyboardSpec?) -> Unit
) {
    /**
     * Captured before init sets the flag to true, so dispose can put it back; stays null without a
     * layer.
     */
    private val previous = layer?.keepGeometryWithIme
    private var active: SearchKeyboardSpec? = null
    private val listener = ViewTreeObserver.OnGlobalLayoutListener { layout() }
    private val observer = root.viewTreeObserver
    private var disposed = false

    init {
        layer?.keepGeometryWithIme = true
        observer.addOnGlobalLayoutListener(listener)
    }

    private fun layout() {
        if (disposed) return
        val host = layer?.dialog?.window?.decorView ?: root.rootView
        val location = IntArray(2)
        host.getLocationOnScreen(location)
        // Screen y of the keyboard's top edge, or null while it is hidden.
        val bottom = if (Build.VERSION.SDK_INT >= 30) {
            host.rootWindowInsets?.takeIf { it.isVisible(WindowInsets.Type.ime()) }
                ?.let { location[1] + host.height - it.getInsets(WindowInsets.Type.ime()).bottom }
        } else {
            // Older APIs: treat a visible-frame shrink of more than 100dp as an open keyboard.
            val frame = Rect().also(host::getWindowVisibleDisplayFrame)
            val keyboard = location[1] + host.height - frame.bottom
            // For example, at density 2.75 the threshold is 275px.
            val threshold = 100 * activity.resources.displayMetrics.density
            if (keyboard > threshold) frame.bottom else null
        }
        // Without a layer the spec is always null, so changed fires at most once, if at all.
        val spec = bottom?.let { layer?.focusSearch(root, it) }
        if (bottom == null) layer?.restoreSearch(root)
        if (spec != active) {
            active = spec
            changed(spec)
        }
    }

    fun dispose() {
        disposed = true
        if (observer.isAlive) observer.removeOnGlobalLayoutListener(listener)
        // The view's observer can change after construction, so the current one is cleared as
        // well.
        root.viewTreeObserver.takeIf { it.isAlive && it != observer }?.removeOnGlobalLayoutListener(listener)
        layer?.restoreSearch(root)
        previous?.let { layer?.keepGeometryWithIme = it }
    }
}
