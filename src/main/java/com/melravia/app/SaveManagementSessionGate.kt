/*
 * Records which game each owner is running, through enter and leave, and lets management run its
 * block only when none of the requested games is recorded.
 */
package com.melravia.app

import java.util.concurrent.ConcurrentHashMap

internal object SaveManagementSessionGate {
    private val owners = ConcurrentHashMap<String, String>()

    @Synchronized
    fun enter(owner: String, game: String) {
        owners[owner] = game
    }

    @Synchronized
    fun leave(owner: String) {
        owners.remove(owner)
    }

    fun busy(game: String): Boolean = owners.values.any { it == game }

    @Synchronized
    fun <T> management(games: Collection<String>, block: () -> T): T {
        check(games.none(::busy)) { "这款游戏仍在运行，请先结束游戏再管理存档" }
        return block()
    }
}
