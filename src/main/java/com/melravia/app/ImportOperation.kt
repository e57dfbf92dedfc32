/*
 * Models one import as an immutable data class whose id defaults to a random UUID. Derived
 * properties classify the state and split items by status. afterProcessDeath settles in-flight
 * states, and report builds a BatchImportReport that adds a note when enumeration is unfinished.
 */
package com.melravia.app

import java.util.UUID

data class ImportOperation(
    val id: String = UUID.randomUUID().toString(),
    val kind: ImportKind,
    val state: ImportState = ImportState.PICKING,
    val uri: String? = null,
    val name: String = "",
    val targetId: String? = null,
    val items: List<BatchImportItem> = emptyList(),
    val enumerated: Boolean = false,
    val progress: RomScanProgress = RomScanProgress(RomScanPhase.ENUMERATING),
    val message: String? = null,
    val warning: String? = null,
    val historicalIdentityUnavailable: Boolean = false,
    val acknowledged: Boolean = false,
    val nameChoice: ImportNameChoice? = null,
    val revision: Long = 0,
) {
    /**
     * CANCELLING counts as running, so a requested cancel still reads as running.
     */
    val running get() = state == ImportState.RUNNING || state == ImportState.CANCELLING
    val terminal get() = state in setOf(ImportState.SUCCEEDED, ImportState.FAILED, ImportState.CANCELLED)
    /**
     * Filters again on every access; completed and pending together cover all items.
     */
    val completed get() = items.filter { it.status != BatchImportStatus.PENDING }
    val pending get() = items.filter { it.status == BatchImportStatus.PENDING }

    /**
     * Only RUNNING and CANCELLING change, each with a new message; other states return this.
     */
    fun afterProcessDeath(): ImportOperation = when (state) {
        ImportState.RUNNING -> copy(
            state = ImportState.INTERRUPTED,
            message = "上次导入被中断；最后一个文件的提交结果可能需要重新校验，已完成记录保留。",
        )
        ImportState.CANCELLING -> copy(
            state = ImportState.CANCELLED,
            message = "取消请求已保留；进程中断，最后一个文件可能已提交，请在库中确认。",
        )
        else -> this
    }

    /**
     * A null uri becomes empty, and with neither a message nor a note the joined text is null.
     */
    fun report(): BatchImportReport = BatchImportReport(
        uri.orEmpty(),
        items,
        state == ImportState.CANCELLED,
        listOfNotNull(message, if (!enumerated && state != ImportState.PICKING) "来源尚未完整枚举，未发现部分数量未知。" else null)
            .joinToString("\n").ifBlank { null },
        notice = warning,
        nameChoice = nameChoice,
    )
}
