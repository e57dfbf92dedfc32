/*
 * Identifies a GBA ROM by matching it against a tab-separated catalog bundled as an app asset, and
 * returns its title, region, match kind and cover candidates. The catalog and a curated title
 * catalog each load lazily, so the first identify call or version read does the asset I/O. Lookup
 * first tries CRC32 plus file size for an exact record. Failing that, it gathers the records that
 * share the header game code and picks a preferred one by size and revision suffix. Each record
 * becomes a cover candidate through OfflineCoverNameProvider and CoverCandidateResolver.
 */
package com.melravia.app

import android.content.Context
import java.util.Locale

class GbaGameDatabase(private val context: Context) {
    /**
     * Parsed on first access. A malformed asset makes loadCatalog's check throw here, and because
     * lazy stays uninitialized after an exception, the next access parses again.
     */
    private val catalog: Catalog by lazy(::loadCatalog)
    private val curatedTitles: CuratedGameTitleCatalog by lazy { CuratedGameTitleCatalog.load(context) }

    /**
     * Joins the catalog source version with the curated title version, so a change in either
     * changes the string; reading it forces both lazy loads.
     */
    val version: String
        get() = "${catalog.version}+names-v1+titles-${curatedTitles.version}"

    fun identify(metadata: GbaRomMetadata, fileSize: Long): GbaDatabaseIdentity {
        // The CRC is uppercased to fit keys built from uppercased catalog CRCs, and a null crc32
        // skips the exact lookup; for example, "abcd1234" with size 8388608 looks up
        // "ABCD1234:8388608".
        val exact = metadata.crc32?.uppercase(Locale.ROOT)?.let { crc ->
            catalog.exact[exactKey(crc, fileSize)]
        }

        if (exact != null) {
            val curatedTitle = curatedTitles.find(
                gameCode = exact.serial,
                region = exact.region,
            )
            return GbaDatabaseIdentity(
                title = exact.title,
                region = exact.region,
                match = GameIdentityMatch.CRC_EXACT,
                catalogVersion = version,
                coverCandidates = listOf(
                    exact.toCoverCandidate(
                        CoverCandidateConfidence.EXACT,
                        CoverIdentityEvidence.CRC32_SIZE,
                        metadata.internalTitle,
                    ),
                ),
                curatedTitle = curatedTitle,
                curatedTitleCatalogVersion = curatedTitles.version,
            )
        }

        // A null game code or an unknown serial yields an empty list, which leads to a result with
        // null title, region and match and no candidates.
        val serialHints = metadata.gameCode
            ?.let { catalog.bySerial[it.uppercase(Locale.ROOT)] }
            .orEmpty()
        val serialHint = serialHints.preferredSerialHint(fileSize)
        val curatedTitle = curatedTitles.find(
            gameCode = metadata.gameCode,
            region = serialHint?.region,
        )

        return GbaDatabaseIdentity(
            title = serialHint?.title,
            region = serialHint?.region,
            match = when {
                // SERIAL_HINT is set whenever any record shares the code, even if
                // preferredSerialHint returned null and title and region stay null.
                metadata.gameCode != null && serialHints.isNotEmpty() -> GameIdentityMatch.SERIAL_HINT
                else -> null
            },
            catalogVersion = version,
            coverCandidates = serialHints.map { record ->
                val sizeMatches = record.size == fileSize
                record.toCoverCandidate(
                    confidence = if (sizeMatches) {
                        CoverCandidateConfidence.LIKELY
                    } else {
                        CoverCandidateConfidence.HINT
                    },
                    evidence = if (sizeMatches) {
                        CoverIdentityEvidence.GAME_CODE_SIZE
                    } else {
                        CoverIdentityEvidence.GAME_CODE
                    },
                    sourceTitle = metadata.internalTitle,
                )
            },
            curatedTitle = curatedTitle,
            curatedTitleCatalogVersion = curatedTitles.version,
        )
    }

    private fun loadCatalog(): Catalog {
        var sourceVersion = "unknown"
        val records = ArrayList<Record>()
        context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                when {
                    // A later source_version line overrides an earlier one.
                    line.startsWith("# source_version=") -> {
                        sourceVersion = line.substringAfter('=')
                    }
                    // Skips other comment lines, the "crc32" column header row and blank lines.
                    line.startsWith("#") || line.startsWith("crc32\t") || line.isBlank() -> Unit
                    else -> {
                        // With limit 5, any further tabs stay inside the title column; lines with
                        // fewer columns or a non-numeric size are dropped without error.
                        val parts = line.split('\t', limit = CATALOG_COLUMNS)
                        if (parts.size == CATALOG_COLUMNS) {
                            val size = parts[1].toLongOrNull()
                            if (size != null) {
                                records += Record(
                                    crc32 = parts[0].uppercase(Locale.ROOT),
                                    size = size,
                                    serial = parts[2].takeIf { it.isNotBlank() }
                                        ?.uppercase(Locale.ROOT),
                                    region = parts[3].takeIf { it.isNotBlank() },
                                    title = parts[4],
                                )
                            }
                        }
                    }
                }
            }
        }
        // Rejects an asset with no source_version line or fewer than 1000 parsed records.
        check(sourceVersion != "unknown" && records.size >= MINIMUM_RECORDS) {
            "GBA 身份数据库损坏"
        }

        // associateBy keeps the last record for a duplicate CRC and size key; bySerial keeps file
        // order and leaves out records with no serial.
        return Catalog(
            version = sourceVersion,
            exact = records.associateBy { exactKey(it.crc32, it.size) },
            bySerial = records.mapNotNull { record ->
                record.serial?.let { serial -> serial to record }
            }.groupBy(keySelector = { it.first }, valueTransform = { it.second }),
        )
    }

    private fun exactKey(crc32: String, size: Long): String = "$crc32:$size"

    private data class Catalog(
        val version: String,
        val exact: Map<String, Record>,
        val bySerial: Map<String, List<Record>>,
    )

    private data class Record(
        val crc32: String,
        val size: Long,
        val serial: String?,
        val region: String?,
        val title: String,
    )

    private fun Record.toCoverCandidate(
        confidence: CoverCandidateConfidence,
        evidence: CoverIdentityEvidence,
        sourceTitle: String?,
    ): CoverCandidate {
        val profile = OfflineCoverNameProvider.profile(
            canonicalTitle = title,
            region = region,
            internalTitle = sourceTitle,
        )
        return CoverCandidateResolver.libretroCandidate(
            canonicalTitle = profile.canonicalTitle,
            region = region,
            language = profile.languages.firstOrNull(),
            confidence = confidence,
            evidence = evidence,
            aliases = profile.aliases,
            languages = profile.languages,
        )
    }

    // Narrows serial matches by file size, then by non-revision titles; if all remaining
    // titles only differ by a revision suffix, the shortest title wins.
    private fun List<Record>.preferredSerialHint(fileSize: Long): Record? {
        // A lone record wins even when its size differs; an empty list falls through every step
        // and ends in null.
        if (size == 1) return single()

        // When no record has the file's size, all records stay in play.
        val exactSizeMatches = filter { it.size == fileSize }.ifEmpty { this }
        if (exactSizeMatches.size == 1) return exactSizeMatches.single()

        val nonRevisionTitles = exactSizeMatches.filterNot { REVISION_SUFFIX.containsMatchIn(it.title) }
        if (nonRevisionTitles.size == 1) return nonRevisionTitles.single()

        // For example, "Game (Rev 1)" and "Game (Rev 2)" both reduce to "Game", so the shorter
        // title wins, and on equal lengths minByOrNull keeps the first.
        val baseTitles = exactSizeMatches.map { it.title.replace(REVISION_SUFFIX, "") }.distinct()
        if (baseTitles.size == 1) return exactSizeMatches.minByOrNull { it.title.length }

        return null
    }

    companion object {
        private const val ASSET_PATH = "database/gba_crc_catalog.tsv"
        private const val CATALOG_COLUMNS = 5
        private const val MINIMUM_RECORDS = 1_000
        /**
         * Matches " (Rev 1)" or "(Revision A)" in any case, together with leading whitespace, so
         * removing it leaves the base title.
         */
        private val REVISION_SUFFIX =
            Regex("""\s*\(Rev(?:ision)?\s+[^)]+\)""", RegexOption.IGNORE_CASE)
    }
}
