/*
 * Keeps only the latest batch import report as one JSON string in private shared preferences and
 * reads it back. save writes synchronously with commit and returns whether the write succeeded.
 * load returns null when nothing is stored or when any field fails to parse.
 */
package com.melravia.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class BatchImportReportStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("batch-import-report", Context.MODE_PRIVATE)

    fun save(report: BatchImportReport): Boolean {
        val items = JSONArray()
        report.items.forEach { item ->
            items.put(
                JSONObject()
                    .put("uri", item.uri)
                    .put("name", item.name)
                    .put("status", item.status.name)
                    .put("gameId", item.gameId)
                    .put("reason", item.reason),
            )
        }
        // A put with a null value leaves the key out, so an absent gameId, reason, issue or notice
        // comes back from optString as empty and then as null.
        val value = JSONObject()
            .put("tree", report.treeUri)
            .put("items", items)
            .put("cancelled", report.cancelled)
            .put("issue", report.issue)
            .put("time", report.finishedAt)
            .put("notice", report.notice)
            .apply {
                // Both name keys are written together, and only when a choice exists; load checks
                // nameMode alone.
                report.nameChoice?.let {
                    put("nameMode", it.mode.name)
                    put("nameLanguage", it.language.name)
                }
            }
        // A single key holds the report, so each save overwrites the previous one.
        return preferences.edit().putString("latest", value.toString()).commit()
    }

    fun load(): BatchImportReport? = runCatching {
        // With no stored string, this returns null from load directly.
        val value = JSONObject(preferences.getString("latest", null) ?: return null)
        val itemValues = value.getJSONArray("items")
        BatchImportReport(
            treeUri = value.getString("tree"),
            items = List(itemValues.length()) { index ->
                val item = itemValues.getJSONObject(index)
                BatchImportItem(
                    uri = item.getString("uri"),
                    name = item.getString("name"),
                    status = BatchImportStatus.valueOf(item.getString("status")),
                    gameId = item.optString("gameId").ifEmpty { null },
                    reason = item.optString("reason").ifEmpty { null },
                )
            },
            cancelled = value.optBoolean("cancelled"),
            issue = value.optString("issue").ifEmpty { null },
            finishedAt = value.getLong("time"),
            notice = value.optString("notice").ifEmpty { null },
            nameChoice = value.optString("nameMode").ifEmpty { null }?.let {
                ImportNameChoice(
                    mode = ImportNameMode.valueOf(it),
                    language = UiLanguage.valueOf(value.getString("nameLanguage")),
                )
            },
        )
    }.getOrNull()
}
