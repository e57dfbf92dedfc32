/*
 * Holds a cover flow state, a message and the retry time that canResume checks.
 */
package com.melravia.app

data class CoverFlowResult(
    val state: CoverFlowState,
    val message: String = "",
    val retryAt: Long = 0
)
