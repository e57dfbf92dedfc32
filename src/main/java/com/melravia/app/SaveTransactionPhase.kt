/*
 * Lists save transaction phases; no transition order is enforced here.
 */
package com.melravia.app

enum class SaveTransactionPhase {
    IDLE,
    PREFLIGHT,
    WRITING,
    VALIDATING,
    COMMITTING,
    SUCCEEDED,
    FAILED,
    ROLLED_BACK,
}
