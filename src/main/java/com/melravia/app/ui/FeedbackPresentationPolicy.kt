/*
 * Android-free text, width, colour and timing rules for feedback messages: it tidies the text,
 * caps the width, picks a colour from tone and theme, guesses the tone from keywords, and scales
 * the display time with the text length.
 */
package com.melravia.app.ui

/** Android-free rules for compact, high-contrast, duration-safe global feedback. */
object FeedbackPresentationPolicy {
    const val MAX_WIDTH_DP = 680
    const val MAX_LINES = 2
    const val TOP_DP = 16

    /**
     * Newlines are kept, and only runs of spaces and tabs collapse to one space.
     */
    fun compact(text: String): String = text.trim().trimEnd('。', '.').replace(Regex("""[ \t]+"""), " ")

    /**
     * An available width of zero or less becomes 1.
     */
    fun width(available: Int, maxWidth: Int): Int = minOf(available.coerceAtLeast(1), maxWidth)

    fun toneColor(tone: FeedbackTone, dark: Boolean): Int = when (tone) {
        FeedbackTone.SUCCESS -> if (dark) 0xFF7ED69B.toInt() else 0xFF247546.toInt()
        FeedbackTone.WARNING -> if (dark) 0xFFF1C169.toInt() else 0xFF996100.toInt()
        FeedbackTone.ERROR -> if (dark) 0xFFFFA6AE.toInt() else 0xFFA62E36.toInt()
        FeedbackTone.INFO -> if (dark) 0xFF9FC6FF.toInt() else 0xFF356FB0.toInt()
    }

    fun statusTone(text: String): FeedbackTone {
        val value = text.lowercase()
        // The checks run in order, so a text that holds both an error keyword and a success
        // keyword is ERROR.
        return when {
            listOf("失败", "冻结", "损坏", "无法", "未能", "failed", "error")
                .any(value::contains) -> FeedbackTone.ERROR

            listOf("已导出", "已导入", "已恢复", "已连接", "已清理", "已保存", "已更新")
                .any(value::contains) -> FeedbackTone.SUCCESS

            listOf("上限", "已满", "没有", "暂无", "不支持", "请先", "limit")
                .any(value::contains) -> FeedbackTone.WARNING

            else -> FeedbackTone.INFO
        }
    }

    /** One second per 20 width units (CJK counts double) plus one second, clamped to 3..10 seconds. */
    fun duration(text: String): Long {
        val units = text.codePoints().toArray().sumOf { code ->
            if (code in 0x2E80..0x9FFF) 2 else 1
        }
        // The division rounds up: 30 units give 2 s plus 1 s, so 3 s. Five units give 2 s, raised
        // to 3 s, and 200 units give 11 s, capped at 10 s.
        return ((units + 19) / 20 * 1_000L + 1_000L).coerceIn(3_000L, 10_000L)
    }
}
