/*
 * Persists the most recent import operation as a single JSON string in the import-operations
 * preferences, under a key built from the operation id, with a latest key pointing at it. save
 * encodes the operation and moves the pointer in one synchronous commit, and load follows the
 * pointer and decodes the record. encode and decode must stay in step: every key written by one is
 * read back by the other, including the nested items array and progress object.
 */
package com.melravia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class ImportOperationStore(
    context: Context
) {
    private val prefs = LibraryStatePreferences(context, "import-operations")

    fun load(): ImportOperation? {
        // A missing latest pointer means nothing was ever saved, so load returns null. A pointer
        // whose record is gone throws IllegalStateException instead.
        val latest = prefs.getString("latest", null) ?: return null
        val encoded = checkNotNull(prefs.getString("operation.$latest", null)) {
            "导入任务记录缺失，请保留应用数据"
        }
        return decode(encoded)
    }

    fun save(value: ImportOperation) {
        val previous = prefs.getString("latest", null)
        // The record, the pointer and the removal of the previous record go in one commit, so at
        // most one operation is kept. Saving the same id again overwrites it in place, and a false
        // commit result throws.
        val committed = prefs.edit()
            .putString("operation.${value.id}", encode(value))
            .putString("latest", value.id)
            .also { if (previous != null && previous != value.id) it.remove("operation.$previous") }
            .commit()
        check(committed) { "导入任务保存失败，请检查剩余空间；已完成游戏不会删除" }
    }

    /**
     * Nullable fields passed to put as null drop their key, so an absent key decodes to null.
     * Enums are stored by name, so renaming a constant makes valueOf throw on older records.
     */
    private fun encode(value: ImportOperation): String = JSONObject().apply {
        put("id", value.id)
        put("kind", value.kind.name)
        put("state", value.state.name)
        put("uri", value.uri)
        put("name", value.name)
        put("targetId", value.targetId)
        put("enumerated", value.enumerated)
        put("message", value.message)
        put("warning", value.warning)
        put("legacy", value.historicalIdentityUnavailable)
        put("ack", value.acknowledged)
        put("revision", value.revision)
        // Mode and language are written together, and decode reads the language only when the mode
        // key is present.
        value.nameChoice?.let {
            put("nameMode", it.mode.name)
            put("nameLanguage", it.language.name)
        }
        put("items", JSONArray().also { array ->
            value.items.forEach {
                array.put(JSONObject().apply {
                    put("uri", it.uri)
                    put("name", it.name)
                    put("status", it.status.name)
                    put("gameId", it.gameId)
                    put("reason", it.reason)
                })
            }
        })
        put("progress", JSONObject().apply {
            val progress = value.progress
            put("phase", progress.phase.name)
            put("discovered", progress.discovered)
            put("processed", progress.processed)
            // A null total removes the key, and decode's isNull check maps that back to null
            // rather than 0.
            put("total", progress.total)
            put("moved", progress.moved)
            put("duplicates", progress.duplicates)
            put("failures", progress.failures)
        })
    }.toString()

    private fun decode(raw: String): ImportOperation {
        val value = JSONObject(raw)
        val items = value.getJSONArray("items")
        val progress = value.getJSONObject("progress")
        return ImportOperation(
            id = value.getString("id"),
            kind = ImportKind.valueOf(value.getString("kind")),
            state = ImportState.valueOf(value.getString("state")),
            uri = decodeNullable(value, "uri"),
            name = value.optString("name"),
            targetId = decodeNullable(value, "targetId"),
            items = (0 until items.length()).map { index ->
                items.getJSONObject(index).let {
                    // uri, name and status are read with getString and throw when missing. gameId
                    // and reason use the same blank and null-text filtering as decodeNullable.
                    BatchImportItem(
                        uri = it.getString("uri"),
                        name = it.getString("name"),
                        status = BatchImportStatus.valueOf(it.getString("status")),
                        gameId = it.optString("gameId").takeIf(String::isNotBlank)
                            ?.takeIf { id -> id != "null" },
                        reason = it.optString("reason").takeIf(String::isNotBlank)
                            ?.takeIf { reason -> reason != "null" }
                    )
                }
            },
            enumerated = value.optBoolean("enumerated"),
            progress = RomScanProgress(
                phase = RomScanPhase.valueOf(progress.getString("phase")),
                discovered = progress.optInt("discovered"),
                processed = progress.optInt("processed"),
                total = if (progress.isNull("total")) null else progress.getInt("total"),
                moved = progress.optInt("moved"),
                duplicates = progress.optInt("duplicates"),
                failures = progress.optInt("failures")
            ),
            message = decodeNullable(value, "message"),
            warning = decodeNullable(value, "warning"),
            historicalIdentityUnavailable = value.optBoolean("legacy"),
            acknowledged = value.optBoolean("ack"),
            nameChoice = decodeNullable(value, "nameMode")?.let {
                ImportNameChoice(
                    ImportNameMode.valueOf(it),
                    UiLanguage.valueOf(value.getString("nameLanguage"))
                )
            },
            revision = value.optLong("revision")
        )
    }

    /**
     * An absent key gives an empty string from optString, and JSONObject.NULL gives the text null.
     * Both of these, and any blank value, decode to null, so a blank message does not survive a
     * round trip.
     */
    private fun decodeNullable(value: JSONObject, field: String): String? =
        value.optString(field).takeIf(String::isNotBlank)?.takeIf { it != "null" }
}
