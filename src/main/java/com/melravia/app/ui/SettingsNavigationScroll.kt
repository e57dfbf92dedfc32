/*
 * A vertical scroll container with no scrollbar and no overscroll effect that can bring one entry
 * of its first child list into view.
 */
package com.melravia.app.ui

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.ScrollView

@SuppressLint("ViewConstructor")
internal class SettingsNavigationScroll(
    private val ui: PocketUiControls,
) : ScrollView(ui.context) {
    init {
        isVerticalScrollBarEnabled = false
        isFillViewport = false
        overScrollMode = OVER_SCROLL_NEVER
    }

    fun reveal(index: Int, preferredStart: Int? = null) {
        // Deferred with post so it reads child positions on a later UI-thread turn. A missing
        // index does nothing. With preferredStart it scrolls to that entry's top, or 0 if absent.
        // Otherwise it scrolls only as far as needed: a child spanning 900 to 1000 in a 600-tall
        // view at scrollY 0 scrolls to 400.
        post {
            val list = getChildAt(0) as? ViewGroup ?: return@post
            val child = list.getChildAt(index) ?: return@post
            val top = child.top
            if (preferredStart != null) {
                scrollTo(0, list.getChildAt(preferredStart)?.top ?: 0)
            } else if (top < scrollY) {
                scrollTo(0, top)
            } else if (child.bottom > scrollY + height) {
                scrollTo(0, child.bottom - height)
            }
        }
    }
}
