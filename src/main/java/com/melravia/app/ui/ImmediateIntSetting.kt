/*
 * Tracks an int setting whose shown value can run ahead of the saved one. A drag goes begin, then
 * preview, then release or cancel. discrete sets and saves in one step and must not be called
 * during a drag.
 */
package com.melravia.app.ui

class ImmediateIntSetting(initial: Int, val range: IntRange = 0..100) {
    init {
        require(!range.isEmpty())
        require(initial in range)
    }

    var committed = initial
        private set
    var displayed = initial
        private set
    var dragging = false
        private set

    fun begin() { dragging = true }

    /**
     * Clamps the value, so with range 0..100 a preview(150) shows 100.
     */
    fun preview(value: Int) { displayed = value.coerceIn(range) }

    fun cancel() {
        displayed = committed
        dragging = false
    }

    fun release(save: (Int) -> Boolean): Boolean {
        // Calling release without begin saves nothing and reports success.
        if (!dragging) return true
        dragging = false
        return commit(save)
    }

    fun discrete(value: Int, save: (Int) -> Boolean): Boolean {
        check(!dragging)
        preview(value)
        return commit(save)
    }

    // A failed or throwing save rolls the displayed value back.
    private fun commit(save: (Int) -> Boolean): Boolean {
        // An unchanged value skips the save callback entirely.
        if (displayed == committed) return true
        val saved = try { save(displayed) } catch (e: Exception) { false }
        if (saved) committed = displayed else displayed = committed
        return saved
    }
}
