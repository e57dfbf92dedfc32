/*
 * Holds one SessionFeedback instance shared across the whole process.
 */
package com.melravia.app

object AppFeedback {
    val session: SessionFeedback = SessionFeedback()
}
