/*
 * Header actions always include the two fixed labels. The third is added when any recoverable game
 * matches the given game, or when any exists and the game is null.
 */
package com.melravia.app.ui

internal object SaveManagementHeaderVisibility {
    fun actions(recoverableGames: List<String>, game: String?): List<String> =
        listOf("备份", "导入")
            .plus(if (recoverableGames.any { game == null || it == game }) listOf("找回") else emptyList())
}
