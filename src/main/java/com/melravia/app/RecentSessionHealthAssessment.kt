/*
 * Sums up the last game session as a status, a primary failure domain, a reason, and whether a
 * diagnostic export is advised. userSummary turns the status, and for some statuses the domain,
 * into a short Chinese message to show.
 */
package com.melravia.app

data class RecentSessionHealthAssessment(
    val status: SessionHealthStatus,
    val primaryFailureDomain: SessionFailureDomain,
    val reason: SessionHealthReason,
    val diagnosticExportRecommended: Boolean
) {
    /**
     * The domain only changes the message for FAILED and DEGRADED; the other statuses ignore it,
     * and reason is never read here.
     */
    fun userSummary(): String = when (status) {
        SessionHealthStatus.ACTIVE -> "游戏会话仍在当前进程中"
        SessionHealthStatus.HEALTHY -> "上次游戏已正常结束"
        SessionHealthStatus.INTERRUPTED -> "上次游戏可能被系统终止或异常退出"
        SessionHealthStatus.FAILED -> when (primaryFailureDomain) {
            SessionFailureDomain.RUNTIME -> "上次游戏发生运行错误"
            SessionFailureDomain.AUDIO -> "上次游戏发生音频错误"
            SessionFailureDomain.DISPLAY -> "上次游戏发生显示错误"
            SessionFailureDomain.LAN -> "上次联机会话发生错误"
            SessionFailureDomain.SAVE -> "上次游戏发生存档恢复风险"
            else -> "上次游戏发生错误"
        }
        // Under DEGRADED, a RUNTIME domain gets the generic quality-drop message, unlike FAILED,
        // which has its own RUNTIME text.
        SessionHealthStatus.DEGRADED -> when (primaryFailureDomain) {
            SessionFailureDomain.AUDIO -> "上次游戏检测到音频不稳定"
            SessionFailureDomain.DISPLAY -> "上次游戏使用了显示安全回退"
            SessionFailureDomain.LAN -> "上次联机检测到丢包或断开"
            SessionFailureDomain.SAVE -> "上次游戏的存档风险已恢复"
            else -> "上次游戏检测到运行质量下降"
        }
        SessionHealthStatus.UNKNOWN -> "上次会话的结束状态无法确认"
    }
}
