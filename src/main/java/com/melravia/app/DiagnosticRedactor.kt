package com.melravia.app

/**
 * Cleans the runtime log for a diagnostic package as DiagnosticExportDisclosure promises: at most
 * 80 lines of limited length, with no game identities, network addresses, full paths, accounts or
 * crash stacks.
 */
object DiagnosticRedactor {
    private const val MAX_LINES = 80
    // 80 lines of 240 UTF-16 units, at most 3 UTF-8 bytes each, plus newlines stay under 64 KiB.
    private const val MAX_LINE_LENGTH = 240

    // Frames, causes and throwable headers such as "java.lang.IllegalStateException: text".
    private val stackLine = Regex(
        """^\s*(at\s+[\w$.<>]+\(.*\)|\.\.\.\s*\d+\s+more|Caused by:.*|Suppressed:.*|""" +
            """([a-zA-Z_$][\w$]*\.)+[\w$]*(Exception|Error|Throwable)\b.*)$""",
    )
    private val replacements = listOf(
        Regex("""\b[\w.+-]+@[\w-]+(\.[\w-]+)+\b""") to "[account]",
        Regex("""\b[a-zA-Z][\w+.-]*://\S+""") to "[address]",
        Regex("""(?<![\w/])(~|[A-Za-z]:)?([/\\][^\s/\\:]+){2,}[/\\]?""") to "[path]",
        Regex("""(?i)\b([0-9a-f]{2}[:-]){5}[0-9a-f]{2}\b""") to "[address]",
        Regex("""(?i)(?<![\w:])(([0-9a-f]{1,4}:){7}[0-9a-f]{1,4}|([0-9a-f]{1,4}(:[0-9a-f]{1,4})*)?::([0-9a-f]{1,4}(:[0-9a-f]{1,4})*)?)(?![\w:])""") to "[address]",
        Regex("""\b\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?\b""") to "[address]",
        Regex("""(?i)\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\b""") to "[id]",
        Regex("""(?i)\b[0-9a-f]{32,}\b""") to "[id]",
    )

    fun sanitizeLog(raw: String, sensitive: Collection<String>): String {
        // Longer values first, so a title containing a shorter value is removed whole.
        val values = sensitive.map(String::trim).filter { it.length >= 2 }.distinct().sortedByDescending { it.length }
        return raw.lineSequence()
            .filterNot { stackLine.matches(it) }
            .map { line ->
                val named = values.fold(line) { text, value -> text.replace(value, "[redacted]", ignoreCase = true) }
                replacements.fold(named) { text, (pattern, mark) -> pattern.replace(text, mark) }
                    .filterNot { it.isISOControl() }.trim().take(MAX_LINE_LENGTH)
            }
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(MAX_LINES)
            .joinToString("\n")
    }
}
