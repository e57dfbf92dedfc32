/*
 * Identity of one held operation; blank IDs fail on construction.
 */
package com.melravia.app

public data class CoreOperationOwner(
    val operationId: String,
    val coreId: String,
    val kind: CoreOperationKind,
) {
    init {
        require(operationId.isNotBlank())
        require(coreId.isNotBlank())
    }
}
