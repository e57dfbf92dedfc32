/*
 * Immutable snapshot of one core install's phase and byte counts, checked on construction. Derived
 * properties tell the UI whether the current phase can be cancelled or is final. label() turns the
 * snapshot into Chinese status text for a given core name.
 */
package com.melravia.app

import java.util.Locale

/** 不可变 UI 进度；总字节未知时 fraction 为 null。 */
public data class CoreInstallProgress(
    val phase: CoreInstallPhase,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
) {
    /**
     * Rejects negative counts, a total of zero or less, and downloaded bytes above the total, so
     * fraction stays within 0..1 and never divides by zero.
     */
    init {
        require(downloadedBytes >= 0)
        require(totalBytes == null || totalBytes > 0)
        require(totalBytes == null || downloadedBytes <= totalBytes)
    }

    public val fraction: Float? get() = totalBytes?.let {
        downloadedBytes.toFloat() / it.toFloat()
    }
    /**
     * COMMITTING and CANCELLING are in neither set, so they are neither cancellable nor terminal.
     */
    public val cancellable: Boolean get() = phase in setOf(
        CoreInstallPhase.CONNECTING, CoreInstallPhase.DOWNLOADING, CoreInstallPhase.VERIFYING_ARCHIVE,
        CoreInstallPhase.EXTRACTING, CoreInstallPhase.VERIFYING_LIBRARY,
    )
    public val terminal: Boolean get() = phase in setOf(
        CoreInstallPhase.COMPLETED, CoreInstallPhase.CANCELLED, CoreInstallPhase.FAILED,
    )

    /** 按当前阶段生成中文进度文案。 */
    public fun label(coreName: String): String = when (phase) {
        CoreInstallPhase.CONNECTING -> "正在连接 $coreName 下载源…"
        CoreInstallPhase.DOWNLOADING -> {
            // Whole-number percent, for example 512 of 2048 bytes gives 51200 / 2048 = 25%; with
            // no total, the raw size is shown instead.
            totalBytes?.let {
                "正在下载 $coreName · ${(downloadedBytes * 100L / it).coerceIn(0L, 100L)}%"
            } ?: "正在下载 $coreName · ${formatBytes(downloadedBytes)}"
        }
        CoreInstallPhase.VERIFYING_ARCHIVE -> "正在校验 $coreName 官方构建…"
        CoreInstallPhase.EXTRACTING -> "正在解包 $coreName…"
        CoreInstallPhase.VERIFYING_LIBRARY -> "正在校验 $coreName 兼容性…"
        CoreInstallPhase.COMMITTING -> "正在安全切换 $coreName，请勿关闭应用…"
        CoreInstallPhase.COMPLETED -> "$coreName 已安全安装"
        CoreInstallPhase.CANCELLING -> "正在安全取消 $coreName…"
        CoreInstallPhase.CANCELLED -> "$coreName 下载已取消"
        CoreInstallPhase.FAILED -> "$coreName 安装失败"
    }

    /**
     * Uses 1024-based units with Locale.US so the decimal mark stays '.'; 500 gives "500 B" and
     * 1572864 gives "1.5 MB".
     */
    private fun formatBytes(bytes: Long): String {
        val everyMeaningfulMegabyte = 1024L * 1024L
        val everyMeaningfulKilobyte = 1024L
        return when {
            bytes >= everyMeaningfulMegabyte -> "%.1f MB".format(
                java.util.Locale.US, bytes / 1024f / 1024f,
            )
            bytes >= everyMeaningfulKilobyte -> "%.0f KB".format(
                java.util.Locale.US, bytes / 1024f,
            )
            else -> "$bytes B"
        }
    }
}
