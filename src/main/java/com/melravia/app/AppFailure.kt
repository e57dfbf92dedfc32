/*
 * Describes a failure shown to the user; construction throws IllegalArgumentException when code or
 * userMessage is blank.
 */
package com.melravia.app

data class AppFailure(
    val code: String,
    val userMessage: String,
    val diagnosticDetail: String? = null,
    val retryable: Boolean = false,
    val recoveryActions: List<RecoveryAction> = emptyList(),
) {
    init {
        require(code.isNotBlank())
        require(userMessage.isNotBlank())
    }
}
