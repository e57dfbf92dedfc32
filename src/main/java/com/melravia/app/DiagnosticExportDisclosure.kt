/*
 * Builds the Chinese notice shown before export, listing what the diagnostic file includes and
 * excludes and ending with the self-check note.
 */
package com.melravia.app

/** User-visible statement of what the export file may contain. */
object DiagnosticExportDisclosure {
    fun message(hasRecentSessionHealth: Boolean): String = buildString {
        appendLine("将包含：")
        appendLine(UiResourceText.get(R.string.brand_diagnostic_version_line, UiLanguage.CHINESE, "MimiBit"))
        appendLine("• 核心版本/构建、应用配置和资料库数量")
        // The session health line appears only when the caller passes true, so the notice matches
        // what the package holds.
        if (hasRecentSessionHealth) {
            appendLine("• 最近一次会话的运行、显示、音频和联机健康摘要")
        }
        appendLine("• 最多 80 行、已限制长度并再次脱敏的运行日志")
        appendLine()
        appendLine("不会包含：")
        appendLine("• ROM、BIOS、SaveRAM 或即时状态")
        appendLine("• 封面、皮肤图片或其他用户文件内容")
        appendLine("• 游戏身份、房间号、网络地址、完整路径、账户或崩溃堆栈")
        appendLine()
        append("诊断包会在写入前进行结构和 SHA-256 自校验。")
    }
}
