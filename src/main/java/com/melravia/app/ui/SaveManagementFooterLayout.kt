/*
 * Footer geometry: the action is aligned to the right edge but never starts left of zero, and
 * stacking is needed when the remaining width is below the caption's minimum.
 */
package com.melravia.app.ui

internal object SaveManagementFooterLayout {
    fun actionLeft(width: Int, actionWidth: Int): Int =
        (width - actionWidth).coerceAtLeast(0)

    fun needsStack(remaining: Int, minCaptionWidth: Int): Boolean = remaining < minCaptionWidth
}
