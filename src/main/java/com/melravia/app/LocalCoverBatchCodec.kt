/*
 * Converts a LocalCoverBatch to and from schema-1 JSON. Each item can carry an optional OCR scan
 * and an optional target. Decode reads the same keys that encode writes and validates the rebuilt
 * batch. Nullable fields are simply left out when written, and absent keys read back as null,
 * false or empty.
 */
package com.melravia.app

import org.json.JSONArray
import org.json.JSONObject

object LocalCoverBatchCodec {
    /**
     * Reads every element by index into a list, in array order.
     */
    private fun strings(array: JSONArray) = List(array.length(), array::getString)
    /**
     * isNull is true both for a missing key and for a JSON null, so keys dropped by put with a
     * null value read back as null.
     */
    private fun nullable(json: JSONObject, key: String) = json.takeUnless { it.isNull(key) }?.getString(key)

    fun encode(value: LocalCoverBatch): String = JSONObject().apply {
        // Decode rejects any other schema number.
        put("schema", 1)
        put("id", value.id)
        // Enums are stored by name and read with valueOf, so renaming a constant makes previously
        // saved batches fail to decode.
        put("phase", value.phase.name)
        put("tree", value.tree)
        put("enumerated", value.enumerated)
        put("sourceCount", value.sourceCount)
        put("undo", JSONArray(value.undo))
        put("error", value.error.name)
        put("finishRequested", value.finishRequested)
        put("revision", value.revision)
        put("items", JSONArray().apply {
            value.items.forEach { item ->
                put(JSONObject().apply {
                    put("id", item.id)
                    put("uri", item.uri)
                    put("names", JSONArray(item.names))
                    put("path", item.path)
                    put("hash", item.hash)
                    put("manual", item.manual)
                    put("saved", item.saved)
                    put("preparedPath", item.preparedPath)
                    put("reason", item.reason.name)
                    // Written only when true, and decode's optBoolean returns false when the key
                    // is absent.
                    if (item.ocrQueued) put("ocrQueued", true)
                    // Decode turns a missing or blank value into null, so an empty-string id does
                    // not survive a round trip.
                    item.sourceItemId?.let { put("sourceItemId", it) }
                    item.scan?.let { result ->
                        put("ocrScan", JSONObject().apply {
                            put("failed", result.failed); put("skipped", result.skipped)
                            put("lines", JSONArray().apply {
                                // Each line is a positional array of text, confidence, left, top,
                                // right and bottom, and decode reads it back by these same
                                // indexes.
                                result.lines.forEach { line ->
                                    put(JSONArray().put(line.text).put(line.confidence).put(line.left)
                                        .put(line.top).put(line.right).put(line.bottom))
                                }
                            })
                        })
                    }
                    item.target?.let { target ->
                        put("target", JSONObject().apply {
                            put("id", target.id); put("identity", target.identity); put("uri", target.uri)
                            put("code", target.code); put("previousCover", target.previousCover)
                            put("label", target.label); put("detail", target.detail)
                            put("names", JSONArray(target.names)); put("region", target.region)
                            put("covered", target.covered); target.workId?.let { put("workId", it) }
                            // Omitted when empty, and decode then yields an empty list.
                            if (target.workNames.isNotEmpty()) put("workNames", JSONArray(target.workNames))
                        })
                    }
                })
            }
        })
    }.toString()

    fun decode(raw: String): LocalCoverBatch {
        val root = JSONObject(raw)
        // A schema mismatch throws IllegalArgumentException before any field is read.
        require(root.getInt("schema") == 1)
        val rootItems = root.getJSONArray("items")
        val items = List(rootItems.length()) { index ->
            val item = rootItems.getJSONObject(index)
            // optJSONObject returns null when the key is absent, which leaves the item without a
            // target.
            val targetJson = item.optJSONObject("target")
            val target = targetJson?.let {
                LocalCoverTarget(it.getString("id"), nullable(it, "identity"), nullable(it, "uri"),
                    nullable(it, "code"), nullable(it, "previousCover"), it.getString("label"),
                    it.getString("detail"), strings(it.getJSONArray("names")), nullable(it, "region"),
                    it.getBoolean("covered"), it.optString("workId").ifBlank { null },
                    it.optJSONArray("workNames")?.let(::strings).orEmpty())
            }
            val scanJson = item.optJSONObject("ocrScan")
            val scan = scanJson?.let { result ->
                val lines = result.getJSONArray("lines")
                // A scan holding more than 64 lines is rejected during loading.
                require(lines.length() <= 64)
                CoverTextScan(List(lines.length()) { lineIndex ->
                    val line = lines.getJSONArray(lineIndex)
                    CoverTextLine(line.getString(0), line.getDouble(1), line.getDouble(2),
                        line.getDouble(3), line.getDouble(4), line.getDouble(5))
                }, result.optBoolean("failed"), result.optBoolean("skipped"))
            }
            LocalCoverItem(item.getString("id"), item.getString("uri"), strings(item.getJSONArray("names")),
                nullable(item, "path"), nullable(item, "hash"), target, item.getBoolean("manual"),
                item.getBoolean("saved"), nullable(item, "preparedPath"),
                LocalCoverReason.valueOf(item.getString("reason")), item.optBoolean("ocrQueued"), scan,
                item.optString("sourceItemId").ifBlank { null })
        }
        // The rebuilt batch goes through validate, the same check that save applies before
        // encoding.
        return LocalCoverBatch(root.getString("id"), LocalCoverPhase.valueOf(root.getString("phase")),
            items, nullable(root, "tree"), root.getBoolean("enumerated"), root.getInt("sourceCount"),
            strings(root.getJSONArray("undo")), LocalCoverReason.valueOf(root.getString("error")),
            root.getBoolean("finishRequested"), root.getLong("revision")).validate()
    }
}
