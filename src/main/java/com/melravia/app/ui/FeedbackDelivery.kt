package com.melravia.app.ui

/** Deduplicates feedback events and decides whether a fresh one is shown as a toast. */
class FeedbackDelivery {
    private val delivered = LinkedHashSet<String>()

    fun shouldToast(
        eventId: String,
        createdMs: Long,
        nowMs: Long,
        inTask: Boolean,
        foreground: Boolean
    ): Boolean {
        if (!delivered.add(eventId)) return false
        // Remembers only the newest 256 ids; an evicted id can toast again.
        if (delivered.size > 256) delivered.remove(delivered.first())
        return !inTask && foreground && nowMs - createdMs in 0..10_000
    }
}
