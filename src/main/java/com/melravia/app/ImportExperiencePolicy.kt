/*
 * Turns import task and batch report state into outcomes and Chinese UI text: whether a result is
 * empty, which game to jump to, and titles, summaries and labels. reportTitle and reportSummary
 * share isOverLimit, and the summary passes its issue through failureReason.
 */
package com.melravia.app

/**
 * 导入结果判定与界面文案。
 */
object ImportExperiencePolicy {
    /** 批量导入成功却没有任何条目且没有说明时视为空结果。 */
    fun isEmptyResult(task: ImportOperation): Boolean =
        task.kind == ImportKind.BATCH && task.state == ImportState.SUCCEEDED &&
            task.items.isEmpty() && task.message.isNullOrBlank()

    /** 只有单个导入成功且身份可用时才返回要定位的游戏。 */
    fun arrivalGameId(task: ImportOperation): String? =
        task.takeIf {
            // singleOrNull gives null for zero or several items, so only a one-item single import
            // yields an id.
            it.kind == ImportKind.SINGLE && it.state == ImportState.SUCCEEDED &&
                !it.historicalIdentityUnavailable
        }?.items?.singleOrNull()
            ?.takeIf { it.status in setOf(BatchImportStatus.ADDED, BatchImportStatus.EXISTING, BatchImportStatus.RESTORED, BatchImportStatus.MIGRATED) }
            ?.gameId

    /** 按导入状态生成的到达提示。 */
    fun arrivalMessage(status: BatchImportStatus, title: String): String {
        val name = "《$title》"
        // ADDED and any status not listed fall through to the plain added message.
        return when (status) {
            BatchImportStatus.EXISTING -> "${name}已在游戏库，为你定位到了原游戏"
            BatchImportStatus.RESTORED -> "已恢复$name，原有存档保留"
            BatchImportStatus.MIGRATED -> "已导入$name，原有记录保留"
            else -> "已添加$name"
        }
    }

    /** issue 提到 100 且含"超过"或"超限"时视为超出数量上限。 */
    fun isOverLimit(issue: String?) = issue?.let { "100" in it && ("超过" in it || "超限" in it) } == true

    /** 终态标题 (优先级: 超限 > 已停止 > 无结果 > 部分失败 > 未完成 > 分类完成)。 */
    fun reportTitle(report: BatchImportReport): String = when {
        // Checked first, so an over-limit issue wins even when items or the cancel flag are
        // present.
        isOverLimit(report.issue) -> "一次最多导入100个游戏"
        report.cancelled -> "导入已停止"
        report.items.isEmpty() && report.issue == null -> "没有找到游戏"
        report.items.any { it.status == BatchImportStatus.FAILED } -> "部分文件未能添加"
        report.issue != null -> "导入未完成"
        else -> "导入完成"
    }

    /** 终态摘要 (计数、待导入数、失败原因与原文件保留说明)。 */
    fun reportSummary(report: BatchImportReport): String = when {
        // No counts are shown for an over-limit issue, which matches its title.
        isOverLimit(report.issue) -> "本次没有导入任何游戏。请选择较小的子文件夹，每次不超过100个GBA或ZIP文件。"
        report.items.isEmpty() && report.issue == null -> "请选择包含 .gba 或单游戏 .zip 的文件夹。原文件不会移动或删除。"
        else -> {
            val success = setOf(BatchImportStatus.ADDED, BatchImportStatus.RESTORED, BatchImportStatus.MIGRATED)
            // RESTORED and MIGRATED count as added; statuses outside these four counts appear in
            // no total.
            val added = report.items.count { it.status in success }
            val existing = report.items.count { it.status == BatchImportStatus.EXISTING }
            val failed = report.items.count { it.status == BatchImportStatus.FAILED }
            val pending = report.items.count { it.status == BatchImportStatus.PENDING }
            buildList {
                add("已添加 $added · 已存在 $existing · 失败 $failed")
                if (pending > 0) {
                    add("还有 $pending 个文件未导入，已完成的游戏会保留。")
                }
                // The issue goes through failureReason, so blank and enumeration-note lines are
                // dropped.
                report.issue?.let { add(failureReason(it)) }
                add("原文件保留，已添加的游戏可在游戏库使用。")
            }.joinToString("\n")
        }
    }

    /** 去掉空行与来源枚举提示行并去重; 结果为空时给出默认提示。 */
    fun failureReason(reason: String?): String {
        // A null reason becomes empty text and so yields the default message.
        val sentence = (reason ?: "").lineSequence()
            .filterNot { it.contains("来源尚未完整枚举") || it.isBlank() }
            .distinct().joinToString("\n")
        return sentence.ifBlank { "文件暂时无法读取，请重新选择文件。" }
    }

    /** 封面状态对应的界面文案。 */
    fun coverLabel(state: CoverFlowState?): String = when (state) {
        // Null and any unlisted state fall through to the no-cover label.
        CoverFlowState.QUEUED, CoverFlowState.MATCHING, CoverFlowState.CHOICE -> "正在找封面"
        CoverFlowState.OFFLINE -> "联网后匹配"
        CoverFlowState.CONSENT -> "等待下载授权"
        CoverFlowState.FAILED, CoverFlowState.RETRY -> "封面待重试"
        CoverFlowState.COMPLETE -> "封面已就绪"
        else -> "暂无封面"
    }
}
