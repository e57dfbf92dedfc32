/*
 * Parses a versioned, tab-separated list of per-work titles, aliases, restrictions, blocks and
 * import-only rows into ReviewedImportName entries, plus an optional list of lowercase credit
 * annotations. Rows are grouped per work id in Builder objects, then built twice: once from plain
 * rows only, and once with the import rows merged in. Any malformed row or annotation fails the
 * whole parse through require or error. The main reader is read fully before the annotation
 * reader, which is closed on either path.
 */
package com.melravia.app

import java.io.Reader

/** Reviewed display titles and aliases per work id, parsed from a tab-separated list. */
class ReviewedImportNames private constructor(
    val version: String,
    val records: Map<String, ReviewedImportName>,
    val annotations: Set<String>,
    val importAnnotations: Set<String> = annotations,
    val translationProgressCredits: Set<String> = emptySet(),
    val importRecords: Map<String, ReviewedImportName> = records,
) {
    companion object {
        val EMPTY = ReviewedImportNames("", emptyMap(), emptySet())

        fun parse(reader: Reader, annotationReader: Reader? = null): ReviewedImportNames {
            // Collects every record of one work id before the final entries are built.
            data class Builder(
                val titles: MutableMap<String, String> = linkedMapOf(),
                val aliases: MutableSet<String> = linkedSetOf(),
                val restricted: MutableSet<String> = linkedSetOf(),
                val blocked: MutableSet<String> = linkedSetOf(),
                val importAliases: MutableSet<String> = linkedSetOf(),
                val importRestricted: MutableSet<String> = linkedSetOf(),
                val importTitles: MutableMap<String, String> = linkedMapOf(),
                val productCodes: MutableSet<String> = linkedSetOf(),
                val sameWorkIds: MutableSet<String> = linkedSetOf(),
            )

            var version = ""
            val builders = linkedMapOf<String, Builder>()
            try {
                reader.useLines { lines ->
                    lines.forEach { line ->
                        if (line.startsWith("# version=")) {
                            version = line.substringAfter('=')
                            return@forEach
                        }
                        // This skips blank lines, comments and a header row that begins with
                        // "work_id" and a tab.
                        if (line.isBlank() || line.startsWith('#') || line.startsWith("work_id\t")) return@forEach
                        val columns = line.split('\t')
                        // Columns are work id, record type, language and value, so a value
                        // containing a tab makes the row fail here.
                        require(columns.size == 4)
                        require(columns[0].matches(Regex("[A-Za-z0-9:_-]{1,180}")))
                        require(columns[2] in setOf("en", "zh-CN", "und"))
                        require(columns[3].all { !Character.isISOControl(it) } && columns[3].length <= 1024)
                        // Rows for one work id are gathered into one Builder even when they are
                        // not adjacent.
                        val entry = builders.getOrPut(columns[0]) { Builder() }
                        when (columns[1]) {
                            "title" -> {
                                require(columns[2] != "und")
                                // put returns the previous value, so a second title row for the
                                // same language is rejected instead of replacing the first.
                                require(entry.titles.put(columns[2], GameTitlePolicy.titleOverride(columns[3])) == null)
                            }
                            "name" -> entry.aliases += columns[3].also { require(it.isNotBlank()) }
                            "import-title" -> {
                                require(columns[2] != "und")
                                val title = checkedImportDisplayTitle(columns[3])
                                require(entry.importTitles.put(columns[2], title) == null)
                            }
                            "restricted" -> entry.restricted += columns[3].also { require(it.isNotBlank()) }
                            "import-name" -> entry.importAliases += columns[3].also { require(it.isNotBlank()) }
                            "import-restricted" -> entry.importRestricted += columns[3].also { require(it.isNotBlank()) }
                            "import-work" -> {
                                // The value of an import-work row must itself have the shape of a
                                // work id.
                                require(columns[2] == "und" &&
                                    columns[3].matches(Regex("[A-Za-z0-9:_-]{1,180}")))
                                entry.sameWorkIds += columns[3]
                            }
                            "import-code" -> {
                                require(columns[2] == "und" &&
                                    columns[3].matches(Regex("[A-Z0-9]{4}")))
                                entry.productCodes += columns[3]
                            }
                            "block" -> {
                                // A block row carries no value, and its language column names the
                                // language to block.
                                require(columns[2] != "und" && columns[3].isEmpty())
                                entry.blocked += columns[2]
                            }
                            else -> error("Unknown import-name record type")
                        }
                    }
                }
                // A list that never declares a version is rejected even if all its rows are valid.
                require(version.isNotBlank())
            } catch (e: Throwable) {
                // On failure the annotation reader would never reach its use block below, so it is
                // closed here. Any close error is attached to the original error as suppressed.
                try { annotationReader?.close() } catch (c: Throwable) { e.addSuppressed(c) }
                throw e
            }
            val annotationLines = annotationReader?.use { it.readLines() }.orEmpty()
            val annotationValues = annotationLines
                .filterNot { it.isBlank() || it.startsWith('#') }
                .map { it.trim().lowercase() }
            // Each value is trimmed and lowercased before checking, and must then be 1 to 80
            // characters long.
            annotationValues.forEach { require(it.length in 1..80 && it.none { c -> Character.isISOControl(c) }) }
            val annotations: Set<String> = annotationValues.toSet()
            // Prefixed lines start with '#', so they are absent from the plain values and are only
            // collected here. For example, "# cover-credit= Foo" becomes "foo".
            fun role(prefix: String): Set<String> = annotationLines
                .filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).trim().lowercase() }
                .also { values -> values.forEach { require(it.length in 1..80 && it.none(Character::isISOControl)) } }
                .toSet()
            val coverAnnotations = annotations + role("# cover-credit=")
            val importAnnotations = annotations + role("# import-credit=")
            val translationProgressCredits = role("# import-progress-credit=")
            // Every progress credit must also appear as a plain annotation or on an import-credit
            // line.
            require(importAnnotations.containsAll(translationProgressCredits))

            fun Builder.build(workId: String, imported: Boolean): ReviewedImportName {
                // With imported set, an import title replaces a plain title for the same language,
                // because map addition keeps the right-hand value.
                val allTitles = titles + if (imported) importTitles else emptyMap()
                // A work that blocks a language may not have a title in it, e.g. a zh-CN block
                // together with a zh-CN title fails.
                require(blocked.none(allTitles::containsKey))
                return ReviewedImportName(
                    workId,
                    allTitles,
                    (aliases + if (imported) importAliases else emptySet()).toList(),
                    (restricted + if (imported) importRestricted else emptySet()).toList(),
                    blocked.toSet(),
                    if (imported) productCodes.toSet() else emptySet(),
                    if (imported) sameWorkIds.toSet() else emptySet(),
                )
            }
            // Work ids whose only rows are import rows are left out of the plain records.
            fun Builder.checked() = titles.isNotEmpty() || aliases.isNotEmpty() ||
                restricted.isNotEmpty() || blocked.isNotEmpty()
            val records = builders.filterValues { it.checked() }
                .mapValues { (workId, value) -> value.build(workId, false) }
            val hasImportAliases = builders.values.any {
                it.importAliases.isNotEmpty() || it.importRestricted.isNotEmpty() ||
                    it.importTitles.isNotEmpty() || it.productCodes.isNotEmpty() ||
                    it.sameWorkIds.isNotEmpty()
            }
            // Without any import-only records the import view is the same as the plain records.
            val importRecords = if (!hasImportAliases) records else builders.mapValues { (workId, value) ->
                value.build(workId, true)
            }
            // The cover annotations, meaning plain values plus cover-credit lines, are stored as
            // the annotations property.
            return ReviewedImportNames(version, records, coverAnnotations, importAnnotations,
                translationProgressCredits, importRecords)
        }
    }
}
