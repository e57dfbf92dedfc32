/*
 * Holds the import limits, fixed user notices and pure mappers that turn document metadata,
 * availability flags and grant outcomes into messages for RomSourceAccess.
 */
package com.melravia.app

/**
 * In metadataNotice a null or non-positive value counts as missing, so size null with modified 5
 * yields the size-unknown notice.
 */
internal object RomSourcePolicy {
    const val MAX_FILES = 100
    const val MAX_DEPTH = 16

    const val LIMIT_NOTICE =
        "每次最多 100 个 GBA/ZIP 文件、16 层子目录。超过限制时本次不会导入，请分别选择更小的子目录。"
    const val CONTENT_NOTICE =
        "每次扫描都会读取并校验文件内容，不仅比较名称、大小和时间。大目录可能耗时较长，建议分别选择子目录。本轮仅支持本地文件导入。"
    const val FILE_LIMIT_ERROR =
        "GBA/ZIP 文件超过 $MAX_FILES 个，本轮尚未导入。请分别选择更小的子目录，每次不超过 $MAX_FILES 个。"

    /** Converts optional document metadata into a user-visible change-detection guarantee. */
    fun metadataNotice(size: Long?, modified: Long?): String = when {
        (size ?: 0L) <= 0L && (modified ?: 0L) <= 0L ->
            "来源未提供有效大小和修改时间，按实际内容校验"
        (size ?: 0L) <= 0L -> "来源大小未知，按实际读取字节校验"
        (modified ?: 0L) <= 0L -> "来源修改时间未知，不据此跳过文件"
        else -> "来源元数据可用，但仍复核实际内容"
    }

    /** Classifies the availability of a selected document row. */
    fun unavailableReason(loading: Boolean, virtual: Boolean, partial: Boolean): String? = when {
        // The first true flag wins, checked in the order loading, virtual, partial; all false
        // returns null, meaning the row is usable.
        loading -> "来源目录仍在加载，尚未完整列出文件；请等待来源应用加载完成后重试，或选择完整的本地目录"
        virtual -> "此文件是虚拟文档，不能直接作为ROM读取；请先导出或下载为 .gba / .zip 后重新选择"
        partial -> "来源文件尚未完整下载；请在来源应用下载完成后重试，或选择本地副本"
        else -> null
    }

    /** Converts the outcome of ACTION_OPEN_DOCUMENT into the user-visible revocation/change boundary. */
    fun grantNotice(persistedRead: Boolean): String = if (persistedRead) {
        "来源读取授权已持久保存；若文件被移动、移除或授权被撤销，仍需重新选择。"
    } else {
        "来源仅按本次读取处理，未确认持久授权；中断或下次扫描时可能需要重新选择。已导入的私有副本不依赖此授权。"
    }
}
