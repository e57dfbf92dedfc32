/*
 * Reason codes shared by items, name decisions, failures and the batch view state. A new item's
 * reason defaults to NONE.
 */
package com.melravia.app

enum class LocalCoverReason {
    NONE,
    NAME_UNCLEAR,
    NO_TARGET,
    CONFLICT,
    ALREADY_COVERED,
    TARGET_CHANGED,
    INVALID_IMAGE,
    SOURCE_UNAVAILABLE,
    LIMIT,
    STORAGE,
    BUSY,
    STORAGE_FULL,
    STATE_UNREADABLE,
    NOT_SAVED,
    NOT_RECEIVED,
    TARGET_REMOVED,
    TARGET_COVERED,
    NOT_SELECTED
}
