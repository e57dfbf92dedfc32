/*
 * Builds the Chinese detail lines for one recent session from its health snapshot and assessment.
 * The lines always come in a fixed order: status, core, session, display, audio, LAN and save,
 * plus an advice line at the end when diagnostic export is recommended. The private helpers turn
 * the snapshot's raw string codes into labels. An unrecognized code falls back to a generic
 * "unknown" or default label instead of failing.
 */
package com.melravia.app

object RecentSessionHealthPresentation {
    fun detailLines(
        snapshot: RecentSessionHealthSnapshot,
        assessment: RecentSessionHealthAssessment,
    ): List<String> {
        val lines = mutableListOf<String>()
        lines += "状态：${assessment.userSummary()}"
        lines += "核心：${snapshot.coreId} · ${snapshot.coreArtifactVersion} · ${snapshot.coreAbi}"
        lines += "会话：${launchModeLabel(snapshot.launchMode)} · ${runtimePhaseLabel(snapshot.runtimePhase)}"
        // The size suffix is appended only when both dimensions are positive. For example, 1280 by
        // 720 adds " · 1280×720", but 0 by 720 adds nothing.
        lines += "显示：${rendererLabel(snapshot.rendererPath)} · ${filterLabel(snapshot.requestedFilter)} → ${filterLabel(snapshot.effectiveFilter)}" +
            if (snapshot.viewportWidth > 0 && snapshot.viewportHeight > 0) {
                " · ${snapshot.viewportWidth}×${snapshot.viewportHeight}"
            } else {
                ""
            }
        // Only READY shows the sample rates, queue depth and underrun count. FAILED gets an error
        // line, and any other state is reported as having no working output.
        lines += when (snapshot.audioState) {
            "READY" ->
                "音频：${snapshot.audioSourceRate} → ${snapshot.audioOutputRate} Hz · 队列 ${snapshot.audioQueuedMillis}ms · 欠载 ${snapshot.audioUnderruns}"
            "FAILED" -> "音频：发生初始化或写入错误"
            else -> "音频：未建立有效输出"
        }
        lines += if (snapshot.lanEnabled) {
            // A null role shows the unknown-role label. Any non-null role other than HOST is shown
            // as joining, because of lanRoleLabel's else branch.
            val role = snapshot.lanRole?.let(::lanRoleLabel) ?: "未知角色"
            "联机：$role · ${lanPhaseLabel(snapshot.lanSessionPhase)} · 收/发 ${snapshot.lanReceivedPackets}/${snapshot.lanSentPackets}"
        } else {
            "联机：本次未使用"
        }
        // Only the three listed states are reported specially. Every other value, including
        // unexpected ones, reads as "no write freeze detected".
        lines += when (snapshot.saveWriteState) {
            "FROZEN" -> "存档：写入已冻结，需恢复自动备份"
            "RECOVERED" -> "存档：已恢复自动备份并解除冻结"
            "RECOVERY_FAILED" -> "存档：自动备份恢复未完成"
            else -> "存档：未检测到写入冻结"
        }
        // The advice line is always added last, so it follows the save line.
        if (assessment.diagnosticExportRecommended) {
            lines += "建议：导出诊断包后再重试"
        }
        return lines
    }

    private fun launchModeLabel(value: String): String = when (value) {
        "LOAD_STATE" -> UiResourceText.get(R.string.ui_loading_save_state, UiLanguage.CHINESE)
        "LAN" -> "局域网联机"
        "CONTINUE" -> "继续游戏"
        "COLD_START" -> "从启动画面开始"
        else -> "未知启动方式"
    }

    private fun runtimePhaseLabel(value: String): String = when (value) {
        "PREFLIGHT" -> "启动前检查"
        "STARTING" -> "正在启动"
        "RUNNING" -> "运行中"
        "BACKGROUND" -> "后台暂停"
        "SUSPENDED" -> "安全暂停"
        "PAUSED" -> "用户暂停"
        "STOPPING" -> "已正常结束"
        "IDLE" -> "已停止"
        "FAILED" -> "启动或运行失败"
        else -> "未知阶段"
    }

    private fun rendererLabel(value: String): String = when (value) {
        "GPU" -> "OpenGL ES"
        "SOFTWARE_FALLBACK" -> "软件安全回退"
        else -> "尚无有效画面"
    }

    private fun filterLabel(value: String): String = when (value) {
        "SOFT_HD" -> "柔和高清"
        "CLEAR_PIXELS" -> "清晰像素"
        "GBA_COLOR" -> "GBA 怀旧"
        "GBA_LCD" -> "GBA LCD"
        else -> "未知显示效果"
    }

    private fun lanRoleLabel(value: String): String = when (value) {
        "HOST" -> "创建房间"
        else -> "加入房间"
    }

    private fun lanPhaseLabel(value: String): String = when (value) {
        "IN_GAME" -> "已连接"
        "STARTING", "WAITING_READY" -> "正在准备"
        "FAILED" -> "失败"
        "DISCONNECTED" -> "已断开"
        "CLOSED" -> "已关闭"
        else -> "未完成连接"
    }
}
