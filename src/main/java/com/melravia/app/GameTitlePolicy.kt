/*
 * Derives a title from a file name by dropping a trailing .gba or .zip in any case. It also checks
 * user titles: each is trimmed, must be non-blank, at most 80 characters and free of control
 * characters.
 */
package com.melravia.app

object GameTitlePolicy {
    const val MAX_TITLE_LENGTH = 80

    fun sourceTitle(fileName: String): String = fileName.trim()
        .replace(Regex("(?i)\\.(gba|zip)$"), "")
        .trim()
        .ifBlank { "未命名游戏" }

    fun titleOverride(value: String): String {
        val title = value.trim()
        require(title.isNotBlank()) { "标题不能为空" }
        require(title.length <= MAX_TITLE_LENGTH) { "标题不能超过 80 个字符" }
        require(title.none(Char::isISOControl)) { "标题不能包含换行或控制字符" }
        return title
    }
}
