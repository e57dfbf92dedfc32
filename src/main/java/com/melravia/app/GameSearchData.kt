/*
 * Gathers the strings that library search matches against: a per-game search source with aliases
 * and a revision list, a pinyin index parsed from a bundled TSV asset, and catalog names keyed by
 * game id.
 */
package com.melravia.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader

internal object GameSearchData {
    fun source(
        game: GameEntry,
        title: String,
        extra: List<String> = emptyList(),
    ): LibrarySearchSource =
        LibrarySearchSource(
            key = game.id,
            title = title,
            aliases = listOfNotNull(game.importDefaultTitle) +
                (game.confirmedNames?.takeIf { it.matches(game) }?.names().orEmpty()) +
                (game.resolvedWork?.takeIf { it.matches(game) }?.names.orEmpty()) +
                extra,
            revision = ResolvedGameWork.signature(game) +
                listOf(game.title, game.importDefaultTitle, game.databaseTitle),
        )

    fun pinyin(context: Context): LibraryPinyinIndex =
        BufferedReader(
            InputStreamReader(
                context.applicationContext.assets.open("database/library_pinyin.tsv"),
                Charsets.UTF_8,
            ),
            8192,
        ).use(LibraryPinyinIndex::parse)

    fun official(
        context: Context,
        games: List<Pair<GameEntry, String>>,
    ): Map<String, List<String>> {
        val catalog = GameNameData.load(context.applicationContext)
        // If two pairs share a game id, the later pair's names win.
        return games.associate { (game, title) ->
            game.id to catalog.librarySearchNames(game, title)
        }
    }
}
