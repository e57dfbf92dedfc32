/*
 * Lifecycle states of an import operation, stored by name in persisted records.
 */
package com.melravia.app

enum class ImportState {
    PICKING,
    RUNNING,
    CANCELLING,
    INTERRUPTED,
    SUCCEEDED,
    FAILED,
    CANCELLED
}
