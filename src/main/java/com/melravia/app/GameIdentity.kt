/*
 * Identifies a game ROM built from a GameEntry, with hashes and the game code normalized in from,
 * and picks one key for its content.
 */
package com.melravia.app

data class GameIdentity(
    val gameId: String,
    val platform: String,
    val sha256: String?,
    val crc32: String?,
    val gameCode: String?,
    val romVersion: Int,
    val headerValid: Boolean,
    val match: GameIdentityMatch?,
    val catalogVersion: String?,
    val sha1: String? = null,
) {
    /**
     * Construction throws IllegalArgumentException on a blank id or platform, or on a negative ROM
     * version.
     */
    init {
        require(gameId.isNotBlank())
        require(platform.isNotBlank())
        require(romVersion >= 0)
    }

    /**
     * Example: with sha256 null and sha1 set, sha1 is the key. With all hashes and the game code
     * null, gameId is the key.
     */
    val contentKey: String
        get() = sha256 ?: sha1 ?: crc32 ?: gameCode ?: gameId

    companion object {
        fun from(game: GameEntry): GameIdentity =
            GameIdentity(
                gameId = game.id,
                platform = game.platform,
                sha256 = normalizedHash(game.sha256),
                crc32 = normalizedHash(game.romCrc32),
                gameCode = game.gameCode?.trim()?.uppercase()?.takeIf(String::isNotBlank),
                romVersion = game.romVersion,
                headerValid = game.headerValid,
                match = game.identityMatch,
                catalogVersion = game.identityCatalogVersion,
                sha1 = normalizedHash(game.sha1),
            )
    }
}
