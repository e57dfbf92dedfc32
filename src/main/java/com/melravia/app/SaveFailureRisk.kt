/*
 * Three outcomes of a failed save operation, ordered by rising severity.
 */
package com.melravia.app

enum class SaveFailureRisk {
    OPERATION_NOT_APPLIED,
    SAFELY_ROLLED_BACK,
    RECOVERY_INCOMPLETE
}
