/*
 * Formats save-list timestamps in the given zone, dropping the year when it matches the current
 * year.
 */
package com.melravia.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Compact save-list timestamp; empty when unknown, out of range or unformattable. */
object SaveTimeDisplay {
    private val sameYear: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MMdd HH:mm:ss", Locale.ROOT)
    private val crossYear: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss", Locale.ROOT)

    fun format(value: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        // Zero and negative values mean the time is unknown.
        if (value <= 0L) return ""
        return runCatching {
            val time = Instant.ofEpochMilli(value).atZone(zone)
            // Years outside 1..9999 can't fit the four-digit pattern, and this return leaves
            // format directly.
            if (time.year !in 1..9999) return ""
            val current = Instant.ofEpochMilli(now).atZone(zone).year
            // Example: month 03, day 05 at 14:07:09 shows as 0305 14:07:09 this year; otherwise
            // the four-digit year comes first.
            if (time.year == current) sameYear.format(time) else crossYear.format(time)
        }.getOrDefault("")
    }
}
