/*
 * Keeps a rolling log in private SharedPreferences. The info, warning and error methods each
 * append one timestamped line with a level, read returns the stored text or a placeholder, and
 * clear removes it. All public methods are synchronized, so the read-modify-write in append does
 * not interleave within one instance.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A small bounded runtime log that preserves recent startup and session diagnostics. */
internal class RuntimeDiagnostics(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * SimpleDateFormat is not thread-safe, and this one is reached only through synchronized
     * methods.
     */
    private val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)

    @Synchronized
    fun info(event: String, detail: String = "") = append("信息", event, detail)

    @Synchronized
    fun warning(event: String, detail: String = "") = append("提醒", event, detail)

    @Synchronized
    fun error(event: String, throwable: Throwable? = null, detail: String = "") {
        // The throwable's message is used first, then its class name; detail is used only when
        // there is no throwable.
        val reason = throwable?.message?.takeIf { it.isNotBlank() }
            ?: throwable?.javaClass?.simpleName
            ?: detail
        append("错误", event, reason)
    }

    @Synchronized
    fun read(): String =
        preferences.getString(KEY_ENTRIES, null)?.takeIf { it.isNotBlank() }
            ?: "还没有运行记录。启动一款游戏后，这里会记录核心、帧率、暂停和存档结果。"

    @Synchronized
    fun clear() = preferences.edit().remove(KEY_ENTRIES).apply()

    private fun append(level: String, event: String, detail: String) {
        // Newlines become spaces because entries are stored joined by newlines and split back with
        // lineSequence.
        val safeDetail = detail.trim().replace('\n', ' ').take(MAX_DETAIL_LENGTH)
        val entry = buildString {
            append(formatter.format(Date()))
            append("  [")
            append(level)
            append("] ")
            append(event.trim())
            if (safeDetail.isNotBlank()) {
                append(" · ")
                append(safeDetail)
            }
        }
        // The stored lines plus the new one are kept, blanks are dropped, and the list is cut to
        // the newest 80. For example, 80 stored entries plus one new entry drop the oldest.
        val entries = (preferences.getString(KEY_ENTRIES, "").orEmpty().lineSequence() + sequenceOf(entry))
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(MAX_ENTRIES)
        preferences.edit().putString(KEY_ENTRIES, entries.joinToString("\n")).apply()
    }

    private companion object {
        const val PREFERENCES = "runtime-diagnostics"
        const val KEY_ENTRIES = "entries"
        const val MAX_ENTRIES = 80
        const val MAX_DETAIL_LENGTH = 240
    }
}
