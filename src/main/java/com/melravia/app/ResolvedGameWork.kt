/*
 * Ties a work id and its names to the game fields they were resolved from.
 */
package com.melravia.app

data class ResolvedGameWork(
    val id: String,
    val localized: Map<String, String>,
    val names: List<String>,
    private val evidence: List<Any?>,
) {
    /**
     * List equality compares position by position, so a change in any signature field, including
     * identityMatch, breaks the match.
     */
    fun matches(game: GameEntry): Boolean = evidence == signature(game)

    companion object {
        // A null sourceTitle is replaced by title, so the two cases compare alike.
        internal fun signature(game: GameEntry): List<Any?> = listOf(
            game.platform,
            game.sha1,
            game.romCrc32,
            game.fileSize,
            game.gameCode,
            game.romTitle,
            game.headerValid,
            game.sourceTitle ?: game.title,
            game.identityMatch,
        )
    }
}
