/*
 * Stages of the cover flow, each with a user-facing Chinese label.
 */
package com.melravia.app

enum class CoverFlowState(val label: String) {
    QUEUED("等待匹配"), MATCHING("匹配中"), COMPLETE("已完成"),
    CHOICE("等待自动匹配"), UNAVAILABLE("无资源"),
    OFFLINE("离线"), CONSENT("等待网络授权"), FAILED("失败"), RETRY("稍后重试")
}
