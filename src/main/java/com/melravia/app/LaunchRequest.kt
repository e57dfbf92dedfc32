/*
 * Carries one launch's identifiers and mode; construction throws IllegalArgumentException if
 * operationId or gameId is blank.
 */
package com.melravia.app

data class LaunchRequest(
    val operationId: String,
    val gameId: String,
    val mode: LaunchMode,
    val requestedCoreId: String? = null,
    val stateId: String? = null,
    val lanSessionId: String? = null,
) {
    init {
        require(operationId.isNotBlank())
        require(gameId.isNotBlank())
    }
}
