/*
 * The outcome of each item, with the label shown in summaries.
 */
package com.melravia.app

enum class BatchImportStatus(val label: String) {
    ADDED("新增"), EXISTING("已存在"), RESTORED("已恢复"), MIGRATED("已迁移"), EXCLUDED("已移除，跳过"), FAILED("失败"), PENDING("未处理")
}
