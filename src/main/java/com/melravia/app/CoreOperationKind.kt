/*
 * Operation types, each with a Chinese verb used in busy messages.
 */
package com.melravia.app

public enum class CoreOperationKind(public val label: String) {
    INSTALL("安装"),
    RUN("运行"),
    ROLLBACK("回退"),
    CLEANUP("清理"),
    REMOVE("删除"),
}
