/*
 * Binds a game to the core build and owner process that started it, and rejects malformed fields.
 */
package com.melravia.app

data class CoreRuntimeLease(
    val gameId: String,
    val core: CoreBuildIdentity,
    val ownerProcessId: String,
    val startedAt: Long,
) {
    init {
        require(
            gameId.isNotBlank() &&
                gameId.length <= 160 &&
                gameId.none { it == '\n' || it == '\r' || it == '\u0000' }
        )
        // The owner id must be 8 to 64 ASCII letters, digits or hyphens.
        require(ownerProcessId.matches(Regex("[A-Za-z0-9-]{8,64}")))
        require(startedAt >= 0)
    }
}
