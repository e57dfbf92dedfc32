/*
 * Describes one third-party component and renders it as text: summaryLine joins the license with
 * the distribution's display label, and detailText starts from that line, then adds source,
 * revision, files and attribution.
 */
package com.melravia.app

internal data class OpenSourceComponent(
    val id: String,
    val name: String,
    val license: String,
    val distribution: Distribution,
    val sourceUrl: String,
    val revision: String?,
    val bundledPaths: List<String>,
    val attribution: String,
    val releaseBlocker: String? = null
) {
    enum class Distribution(val label: String) {
        BUNDLED("随 APK 提供"),
        ON_DEMAND("按需下载"),
        REFERENCE_ONLY("仅作参考")
    }

    fun summaryLine(): String = "$license · ${distribution.label}"

    fun detailText(): String = buildString {
        append(summaryLine())
        append("\n来源：").append(sourceUrl)
        // A null revision prints a fixed "not yet confirmed" placeholder instead; an empty
        // bundledPaths or a null releaseBlocker drops its line entirely.
        append("\n版本/提交：").append(revision ?: "尚未确认")
        if (bundledPaths.isNotEmpty()) {
            append("\n关联文件：").append(bundledPaths.joinToString("、"))
        }
        append("\n说明：").append(attribution)
        if (releaseBlocker != null) {
            append("\n\n公开发布前阻断：").append(releaseBlocker)
        }
    }
}
