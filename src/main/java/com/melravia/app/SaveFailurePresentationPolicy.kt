/*
 * Turns a failed save import result into what the app shows and logs. The rollback report decides
 * the risk: no report means nothing was applied, a complete report means the save was rolled back,
 * and anything else means recovery is incomplete. The risk then picks the advice list, the event
 * title and the guidance text. Only when nothing was applied does the normalized failure code pick
 * the advice, and the guidance then follows from that advice. The diagnostic string joins code,
 * risk, per-domain rollback outcome and advice names, so logs can be read without the localized
 * text.
 */
package com.melravia.app

object SaveFailurePresentationPolicy {
    /**
     * The code is normalized once, and that same value feeds the advice lookup, the diagnostic and
     * the returned presentation.
     */
    fun present(failure: SaveRamImportResult.Failed): SaveFailurePresentation {
        val code = SaveFailureCodePolicy.normalize(failure.code)
        val rollback = failure.rollback
        val risk = when {
            rollback == null -> SaveFailureRisk.OPERATION_NOT_APPLIED
            rollback.complete -> SaveFailureRisk.SAFELY_ROLLED_BACK
            else -> SaveFailureRisk.RECOVERY_INCOMPLETE
        }
        // The RECOVERY_INCOMPLETE list puts backup restore ahead of returning to the library, in
        // the same order as that risk's guidance text.
        val advice = when (risk) {
            SaveFailureRisk.SAFELY_ROLLED_BACK ->
                listOf(SaveRecoveryAdvice.RETRY)
            SaveFailureRisk.RECOVERY_INCOMPLETE ->
                listOf(
                    SaveRecoveryAdvice.RESTORE_AUTOMATIC_BACKUP,
                    SaveRecoveryAdvice.RETURN_TO_LIBRARY
                )
            SaveFailureRisk.OPERATION_NOT_APPLIED -> adviceForCode(code)
        }
        val eventName = when (risk) {
            SaveFailureRisk.SAFELY_ROLLED_BACK -> "存档操作已安全回滚"
            SaveFailureRisk.RECOVERY_INCOMPLETE -> "存档自动回滚不完整"
            SaveFailureRisk.OPERATION_NOT_APPLIED -> "存档操作未完成"
        }
        // For a normalized code UNDO_STALE with no rollback, this yields "code=UNDO_STALE ·
        // risk=OPERATION_NOT_APPLIED · rollback=NOT_ATTEMPTED · advice=RESTORE_AUTOMATIC_BACKUP".
        val diagnostic = buildString {
            append("code=")
            append(code)
            append(" · risk=")
            append(risk.name)
            append(" · rollback=")
            append(rollback?.finiteDiagnostic() ?: "NOT_ATTEMPTED")
            append(" · advice=")
            append(advice.joinToString(",") { it.name })
        }
        val guidance = when (risk) {
            SaveFailureRisk.SAFELY_ROLLED_BACK -> "原进度已恢复，可确认后重试"
            SaveFailureRisk.RECOVERY_INCOMPLETE -> "写档已冻结，请立即恢复自动备份；无法恢复时返回游戏库"
            SaveFailureRisk.OPERATION_NOT_APPLIED -> advice.userGuidance()
        }
        return SaveFailurePresentation(eventName, code, diagnostic, risk, advice, guidance)
    }

    /**
     * Each branch returns exactly one advice, and unrecognized codes fall back to RETRY. This
     * keeps the list non-empty for userGuidance.
     */
    private fun adviceForCode(code: String): List<SaveRecoveryAdvice> = when (code) {
        "UNDO_CORRUPT", "CURRENT_SAVE_MISSING", "UNDO_STALE" ->
            listOf(SaveRecoveryAdvice.RESTORE_AUTOMATIC_BACKUP)
        "UNSAFE_SAVE_CAPACITY", "CORE_SAVE_UNAVAILABLE" ->
            listOf(SaveRecoveryAdvice.RETURN_TO_LIBRARY)
        "PACKAGE_IDENTITY_MISMATCH", "STATE_SELECTION_INVALID", "INVALID_SAVE_CAPACITY" ->
            listOf(SaveRecoveryAdvice.CHOOSE_ANOTHER_FILE)
        else ->
            listOf(SaveRecoveryAdvice.RETRY)
    }

    /**
     * Only the first advice is used. This is called only on adviceForCode output, which always has
     * one element, so first() cannot throw here.
     */
    private fun List<SaveRecoveryAdvice>.userGuidance(): String = when (first()) {
        SaveRecoveryAdvice.RETRY -> "当前内容未变，可重试"
        SaveRecoveryAdvice.CHOOSE_ANOTHER_FILE -> "当前内容未变，请选择其他存档文件"
        SaveRecoveryAdvice.RESTORE_AUTOMATIC_BACKUP -> "请从自动备份恢复"
        SaveRecoveryAdvice.RETURN_TO_LIBRARY -> "请返回游戏库后重新进入"
    }

    /**
     * Emits one DOMAIN_STATE segment per SaveRollbackDomain entry, in declaration order. A null
     * flag means that domain's restore was never tried, for example "CORE_NOT_ATTEMPTED".
     */
    private fun SaveRollbackReport.finiteDiagnostic(): String =
        SaveRollbackDomain.entries.joinToString(",") { domain ->
            val restored = when (domain) {
                SaveRollbackDomain.DISK -> diskRestored
                SaveRollbackDomain.CORE -> coreRestored
                SaveRollbackDomain.STATE -> statesRestored
            }
            val state = when (restored) {
                true -> "RESTORED"
                false -> "FAILED"
                null -> "NOT_ATTEMPTED"
            }
            "${domain.name}_$state"
        }
}
