/*
 * Builds collision-free relative export paths for save entries. Each game gets one folder named
 * from its sanitized name plus a digest prefix of the game id, cached in folders. Every path is
 * registered in used under an NFC, lowercase key, so names differing only by case or normalization
 * get a numeric suffix. An instance keeps this state across calls, so paths are unique only within
 * one instance.
 */
package com.melravia.app

import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SaveExportNames(private val digest: (String) -> String = { SaveManagementJournal.digest(it.toByteArray()) }) {
    private val folders = linkedMapOf<String, String>()
    private val used = linkedSetOf<String>()

    private fun key(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    // Tries the name as is, then stem_2, stem_3 and so on before the extension; for example, a
    // taken a.sav becomes a_2.sav. A dot at index 0 is not treated as an extension separator.
    private fun unique(parent: String, name: String): String {
        val dot = name.lastIndexOf('.').takeIf { it > 0 }
        val stem = if (dot == null) name else name.substring(0, dot)
        val ext = if (dot == null) "" else name.substring(dot)
        var value = name
        var ordinal = 1
        while (!used.add(key("$parent/$value"))) value = "${stem}_${++ordinal}$ext"
        return if (parent.isEmpty()) value else "$parent/$value"
    }

    private fun folder(entry: SaveManagementModel.Entry) = folders.getOrPut(entry.game) {
        val base = safe(entry.gameName.ifBlank { entry.game })
        val identity = digest(entry.game)
        var length = 12
        var value = "$base-${identity.take(length)}"
        // Folder keys have the form "/name" because unique uses an empty parent. While that key is
        // taken, the digest prefix grows by 4 characters up to the full digest, and unique adds a
        // suffix if a clash remains.
        while (used.contains(key("/$value")) && length < identity.length) {
            length += 4
            value = "$base-${identity.take(length.coerceAtMost(identity.length))}"
        }
        unique("", value)
    }

    fun path(entry: SaveManagementModel.Entry): String {
        val category = if (entry.app) "/snapshots" else "/saves"
        val file = if (entry.app) {
            val manual = if (entry.kind == SaveManagementModel.Kind.AUTO) "auto"
            else if (entry.number in 1..3) "slot${entry.number}" else "manual"
            // Only positive times of content origin prefix the file name, and they are formatted
            // in the JVM default time zone.
            val time = if (entry.timeOrigin == SaveTimeMetadata.Origin.CONTENT && entry.time > 0) {
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date(entry.time)) + "_"
            } else ""
            "$time$manual.state"
        } else singleFile(entry, entry.gameName.ifBlank { entry.game })
        return unique(folder(entry) + category, file)
    }

    companion object {
        /**
         * Appends code points until their UTF-8 size would exceed byteLimit, so the result never
         * exceeds it. Trailing dots and spaces are trimmed, and blank output becomes Game.
         */
        fun safe(value: String, byteLimit: Int = 160): String {
            require(byteLimit >= 16)
            val normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
            val builder = StringBuilder()
            var bytes = 0
            // Control, format and surrogate code points and path-reserved characters become '_'.
            for (codepoint in normalized.codePoints().toArray()) {
                val type = Character.getType(codepoint)
                val allowed = !Character.isISOControl(codepoint) &&
                    type != Character.FORMAT.toInt() &&
                    type != Character.SURROGATE.toInt() &&
                    (codepoint > 0xFFFF || !"\\/:*?\"<>|".contains(codepoint.toChar()))
                val piece = if (allowed) String(Character.toChars(codepoint)) else "_"
                bytes += piece.toByteArray(Charsets.UTF_8).size
                if (bytes > byteLimit) break
                builder.append(piece)
            }
            val output = builder.toString().trim().trimEnd('.', ' ').ifBlank { "Game" }
            val stem = output.substringBefore('.').uppercase(Locale.ROOT)
            // Reserved device names get a leading underscore.
            return if (stem in setOf("CON","PRN","AUX","NUL") || stem.matches(Regex("(?:COM|LPT)[1-9]"))) "_$output" else output
        }

        fun singleFile(entry: SaveManagementModel.Entry, gameName: String): String {
            val base = entry.displayName.ifBlank { gameName }.let { safe(it) }
            return if (base.endsWith(".sav", ignoreCase = true)) base else "$base.sav"
        }

        fun directory(title: String, at: Long): String =
            safe(title, 144) + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date(at))
    }
}
