/*
 * Parses a tab-separated table of per-game, per-region titles into a lookup keyed by game code and
 * region, and rejects malformed rows. load opens the bundled asset and passes it to parse, which
 * checks each row and builds the map. find normalizes its arguments the same way parse normalizes
 * stored keys, so lookups ignore case and surrounding whitespace. A catalog is only returned once
 * a version header and every row have passed the checks.
 */
package com.melravia.app

import android.content.Context
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale

internal class CuratedGameTitleCatalog private constructor(
    val version: String,
    private val entries: Map<String, CuratedGameTitle>
) {
    /**
     * Returns null if either argument is null or no entry matches. For example, " axve " with
     * "USA" finds the entry stored as AXVE/usa.
     */
    fun find(gameCode: String?, region: String?): CuratedGameTitle? {
        if (gameCode == null || region == null) return null
        val normalizedCode = gameCode.trim().uppercase(Locale.ROOT)
        val normalizedRegion = region.trim().lowercase(Locale.ROOT)
        return entries[key(normalizedCode, normalizedRegion)]
    }

    companion object {
        private const val ASSET_PATH = "database/gba_curated_titles.tsv"

        fun load(context: Context): CuratedGameTitleCatalog {
            val source = context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8)
            return source.use { parse(it) }
        }

        fun parse(reader: Reader): CuratedGameTitleCatalog {
            val entries = linkedMapOf<String, CuratedGameTitle>()
            var version: String? = null
            reader.buffered().useLines { lines ->
                lines.forEachIndexed { index, raw ->
                    val lineNumber = index + 1
                    val line = raw.trimEnd()
                    when {
                        // This is tested before the general comment rule so the version header is
                        // not skipped as a comment. If the header appears more than once, the last
                        // value wins.
                        line.startsWith("# catalog_version=") ->
                            version = line.substringAfter('=').trim()
                        line.isBlank() || line.startsWith("#") -> Unit
                        line.startsWith("game_code\t") -> Unit
                        else -> {
                            // The limit keeps any extra tabs inside the fifth field, so
                            // "ref\textra" stays one source reference.
                            val fields = line.split('\t', limit = 5)
                            require(fields.size == 5) { "人工标题目录第 $lineNumber 行字段错误" }
                            val entry = CuratedGameTitle(
                                gameCode = fields[0].trim().uppercase(Locale.ROOT),
                                region = fields[1].trim(),
                                locale = fields[2].trim(),
                                title = fields[3].trim(),
                                sourceRef = fields[4].trim()
                            )
                            require(entry.gameCode.matches(Regex("[A-Z0-9]{4}"))) {
                                "人工标题目录游戏代码无效"
                            }
                            require(entry.region.isNotBlank()) { "人工标题目录区域为空" }
                            // Accepts forms such as "en" or "pt-BR" and rejects "EN".
                            require(entry.locale.matches(Regex("[a-z]{2,3}(?:-[A-Z]{2})?"))) {
                                "人工标题目录语言无效"
                            }
                            GameTitlePolicy.titleOverride(entry.title)
                            require(entry.sourceRef.isNotBlank()) {
                                "人工标题目录证据为空"
                            }
                            val key = key(entry.gameCode, entry.region.lowercase(Locale.ROOT))
                            // put returns the earlier value, so a second row with the same code
                            // and region fails here, even if the region differs only in case.
                            require(entries.put(key, entry) == null) {
                                "人工标题目录存在重复项：${entry.gameCode}/${entry.region}"
                            }
                        }
                    }
                }
            }
            // A table with no version header throws here, and a blank version fails the next
            // check.
            val catalogVersion = requireNotNull(version)
            check(catalogVersion.isNotBlank()) { "人工标题目录缺少版本" }
            return CuratedGameTitleCatalog(catalogVersion, entries)
        }

        /**
         * The control-character separator keeps the code and region from running together in the
         * key.
         */
        private fun key(gameCode: String, normalizedRegion: String): String =
            "$gameCode\u001F$normalizedRegion"
    }
}
