/*
 * Lists the nine reason codes a WorkRecognitionDecision can carry.
 */
package com.melravia.app

enum class WorkRecognitionReason {
    RECOGNIZED,
    INCOMPLETE_METADATA,
    UNCONFIRMED_PRODUCT,
    MODIFIED_WORK,
    MISSING_WORK_DATA,
    HEADER_NOT_CORROBORATED,
    CONFLICTING_TEXT,
    MISSING_TEXT_LINK,
    AMBIGUOUS_WORK,
}
