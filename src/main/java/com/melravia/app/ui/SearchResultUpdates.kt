/*
 * bind counts nested blocks. refresh runs update directly only when no bind, no refresh and no
 * list layout is in progress. Otherwise it posts task once to the list, and task retries refresh
 * later. dispose stops both paths.
 */
package com.melravia.app.ui

import android.widget.ListView

/** Defers list updates while a bind or layout is running, posting at most one
 * pending update, and counts the updates applied. */
class SearchResultUpdates(
    private val list: ListView,
    private val update: () -> Unit
) {
    private var bindings = 0
    private var posted = false
    private var disposed = false
    private var refreshing = false
    var version = 0
        private set

    private val task = Runnable {
        // posted is cleared before the retry, so a refresh that is still blocked can post again.
        posted = false
        refresh()
    }

    fun <T> bind(block: () -> T): T {
        bindings += 1
        return try {
            block()
        } finally {
            bindings -= 1
        }
    }

    fun refresh() {
        if (disposed) return
        // A refresh called from inside update hits refreshing and is deferred instead of
        // recursing.
        if (refreshing || bindings > 0 || list.isInLayout) {
            if (!posted) {
                posted = true
                list.post(task)
            }
            return
        }
        refreshing = true
        try {
            update()
            version += 1
        } finally {
            refreshing = false
        }
    }

    fun dispose() {
        disposed = true
        list.removeCallbacks(task)
        posted = false
    }
}
