/*
 * Describes which platform defaults and per-game overrides change when a core is removed, and
 * renders them as user-facing lines.
 */
package com.melravia.app

data class CoreRemovalImpact(
    val coreId: String,
    val platformDefaults: List<String>,
    val gameOverrides: List<String>,
    val additionalGameOverrideCount: Int = 0,
) {
    init {
        require(coreId.isNotBlank())
        // gameOverrides may hold only example titles, and additionalGameOverrideCount carries the
        // rest, so gameOverrideCount is the true total.
        require(additionalGameOverrideCount >= 0)
    }

    val platformDefaultCount: Int
        get() = platformDefaults.size
    val gameOverrideCount: Int
        get() = gameOverrides.size + additionalGameOverrideCount
    val changesSelections: Boolean
        get() = platformDefaultCount > 0 || gameOverrideCount > 0

    fun summary(coreName: String, fallbackName: String): String = buildList {
        add("将删除 $coreName 的已安装文件、活动代际和上一代")
        if (platformDefaults.isNotEmpty())
            add("${platformDefaults.joinToString("、")} 默认核心将改为 $fallbackName")
        if (gameOverrideCount > 0) {
            val names = gameOverrides.joinToString("、")
            // For example, 3 listed titles plus 2 additional give a suffix that counts 5 games.
            val more = if (additionalGameOverrideCount > 0) "等 $gameOverrideCount 款游戏" else ""
            add("${if (names.isNotBlank()) names + more else more} 的单游戏覆盖将清除")
        }
    }.joinToString("\n")
}
