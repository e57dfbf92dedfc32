package com.melravia.app.ui

/** Content that reports the smallest viewport height it needs and accepts the current viewport height. */
internal interface ViewportHeightContent {
    /**
     * The value is in pixels and holds after the latest measure pass.
     */
    val minimumViewportHeight: Int
    fun setViewportHeight(height: Int?)
}
