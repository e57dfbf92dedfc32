/*
 * Holds one feedback message with its kind, a random UUID id and its creation time in
 * milliseconds.
 */
package com.melravia.app

import java.util.UUID

data class FeedbackToast(val kind: FeedbackKind, val text: String, val id: String = UUID.randomUUID().toString(), val createdMs: Long = System.currentTimeMillis())
