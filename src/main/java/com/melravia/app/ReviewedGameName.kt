/*
 * Describes one reviewed GBA ROM identity and the names to show for it.
 */
package com.melravia.app

data class ReviewedGameName(
    val sha1: String,
    val crc32: String,
    val size: Long,
    val gameCode: String,
    val workId: String,
    val localized: Map<String, String>,
    val aliases: List<String>,
) {
    /**
     * Stricter than matchesForNaming because it also requires a CRC_EXACT identity match.
     */
    fun matches(game: GameEntry): Boolean =
        game.identityMatch == GameIdentityMatch.CRC_EXACT && matchesForNaming(game)

    /**
     * Size must be equal and text fields are compared ignoring case; an empty gameCode skips the
     * code check.
     */
    fun matchesForNaming(game: GameEntry): Boolean =
        game.platform.equals("GBA", ignoreCase = true) &&
            game.fileSize == size &&
            game.sha1.equals(sha1, ignoreCase = true) &&
            game.romCrc32.equals(crc32, ignoreCase = true) &&
            (gameCode.isEmpty() || game.gameCode.equals(gameCode, ignoreCase = true))

    /**
     * Localized names come before aliases, and duplicates keep their first position.
     */
    fun names(): List<String> = (localized.values + aliases).distinct()
}
