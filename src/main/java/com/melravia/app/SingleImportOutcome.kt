/*
 * Import results, each formatting its Chinese label with the game title.
 */
package com.melravia.app

enum class SingleImportOutcome(private val label: String) {
    ADDED("已新增"),
    EXISTING("游戏已在库中"),
    RESTORED("已恢复"),
    MIGRATED("已迁移到游戏库");

    fun message(title: String): String = "$label：《$title》"
}
